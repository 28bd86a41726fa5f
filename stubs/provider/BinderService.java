// Stand-in for the OAID SDK's provider that binds the HeyTap id service of OPPO, Realme and OnePlus ROMs (see
// VendorIdService).
package provider;

import android.content.Context;

public final class BinderService extends VendorIdService {
    public BinderService(Context context) {
        super(context, "heytap");
    }
}
