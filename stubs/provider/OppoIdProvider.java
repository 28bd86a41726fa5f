// Stand-in for the OAID SDK's provider that binds the older OPPO id service (see VendorIdService).
package provider;

import android.content.Context;

public final class OppoIdProvider extends VendorIdService {
    public OppoIdProvider(Context context) {
        super(context, "oppo");
    }
}
