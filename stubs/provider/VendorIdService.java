// Stand-in for the vendors' ad-id (OAID) services that the ROM helper's providers ask (app.util2.SpeechUtils
// .detectRomHelper). No vendor service is on this host. As in the Honor and Huawei stand-ins, the id a vendor's
// service would give is read from the global setting "<vendor>_oaid", where a device or a test puts it; without one
// the service counts as absent.
package provider;

import android.content.Context;
import android.provider.Settings;

import app.oaid.IdCallback;
import app.oaid.IdFailure;
import device.IdProvider;

public class VendorIdService implements IdProvider {
    private final Context context;
    private final String vendor;

    public VendorIdService(Context context, String vendor) {
        this.context = context;
        this.vendor = vendor;
    }

    @Override
    public boolean isSupported() {
        return oaid() != null;
    }

    @Override
    public void requestOaid(IdCallback callback) {
        String oaid = oaid();
        if (oaid == null || oaid.isEmpty()) {
            callback.onOAIDGetError(new IdFailure(vendor + " id service not available"));
        } else {
            callback.onOAIDGetComplete(oaid);
        }
    }

    private String oaid() {
        return Settings.Global.getString(context.getContentResolver(), vendor + "_oaid");
    }
}
