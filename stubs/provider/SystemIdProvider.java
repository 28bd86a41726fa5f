// Stand-in for the OAID SDK's providers that ask a system id service, by kind: 1 Google Play services, 2 Meizu,
// 3 Nubia, 4 vivo, and without a kind Coolpad (see VendorIdService).
package provider;

import android.content.Context;

public final class SystemIdProvider extends VendorIdService {
    private static final String[] VENDORS = {"coolpad", "gms", "meizu", "nubia", "vivo"};

    public SystemIdProvider(Context context) {
        this(context, 0);
    }

    public SystemIdProvider(Context context, int kind) {
        super(context, VENDORS[kind]);
    }
}
