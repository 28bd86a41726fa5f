// Stand-in for the OAID SDK's providers that bind a vendor's id service, by kind: 0 ASUS, 1 Freeme, 2 Lenovo/ZUK/
// Motorola, 3 MSA (the alliance's common service), 4 Samsung (see VendorIdService).
package provider;

import android.content.Context;

public final class VendorIdProvider extends VendorIdService {
    private static final String[] VENDORS = {"asus", "freeme", "lenovo", "msa", "samsung"};

    public VendorIdProvider(Context context, int kind) {
        super(context, VENDORS[kind]);
    }
}
