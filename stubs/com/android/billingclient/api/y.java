// Stand-in for Google Play Billing's query result details (com.android.billingclient.api.y in the shrunk library):
// the products found and those not fetched.
package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.zzbt;

public final class y {
    public final zzbt<?> a;
    public final zzbt<?> b;

    public y(zzbt<?> found, zzbt<?> unfetched) {
        this.a = found;
        this.b = unfetched;
    }
}
