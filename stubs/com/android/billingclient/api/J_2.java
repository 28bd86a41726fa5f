// Stand-in for Google Play Billing's callback for the alternative-billing-only availability request
// (com.android.billingclient.api.J_2 in the shrunk library): the billing service answers it with a bundle.
package com.android.billingclient.api;

import android.os.Bundle;

import io.flutter.plugins.inapppurchase.f;

public final class J_2 {
    public final f a;
    public final Object b;
    public final int c;

    public J_2(f listener, Object logger, int sessionTime) {
        this.a = listener;
        this.b = logger;
        this.c = sessionTime;
    }

    /** The service's answer: its RESPONSE_CODE and DEBUG_MESSAGE go to the listener. */
    public void zza(Bundle bundle) {
        a.e(new l_2(bundle == null ? 6 : bundle.getInt("RESPONSE_CODE", 6), bundle == null ? "" : bundle.getString("DEBUG_MESSAGE", "")), null);
    }
}
