// Stand-in for Google Play Billing's client (com.android.billingclient.api.d_2 in the shrunk library). There is no
// Play Store here: the client never binds the billing service, so it is never ready and every request is answered
// as disconnected (nothing is paid).
package com.android.billingclient.api;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.internal.play_billing.zzam;
import com.google.android.gms.internal.play_billing.zzie;

import io.flutter.plugins.inapppurchase.f;

public class d_2 {
    /** Guards the service binding. */
    public final Object a = new Object();
    /** The library version sent with requests. */
    public String c = "7.1.1";
    /** The session id sent with requests. */
    public String d = "";
    /** The client's context. */
    public Context g;
    /** The billing logger. */
    public Object h;
    /** The bound billing service; null, as no Play Store is here to bind. */
    public zzam i;
    /** The client's session time. */
    public int m;
    /** Whether the service supports billing config. */
    public boolean v;
    /** Whether the service supports alternative billing only. */
    public boolean y;
    /** Receives the purchases broadcasts. */
    public final BroadcastManager f = new BroadcastManager();
    /** When the client was built. */
    public long F = System.currentTimeMillis();

    public d_2(Context context) {
        this.g = context;
    }

    /** Whether the billing service is bound. */
    public boolean w() {
        synchronized (a) {
            return i != null;
        }
    }

    /** Logs a failed request. */
    public void J(int request, l_2 result, zzie reason) {
        Log.w("BillingClient", "request " + request + " failed (" + reason + "): " + result);
    }

    /** Answers a billing config request with a failure. */
    public void n(f listener, l_2 result, zzie reason, Exception e) {
        J(13, result, reason);
        listener.e(result, null);
    }

    /** Answers an alternative-billing-only token request with a failure. */
    public void m(f listener, l_2 result, zzie reason, Exception e) {
        J(15, result, reason);
        listener.e(result, null);
    }

    /** Answers an external-offer availability request with a failure. */
    public void o(f listener, l_2 result, zzie reason, Exception e) {
        J(24, result, reason);
        listener.e(result, null);
    }

    /** Answers an alternative-billing-only availability request with a failure. */
    public void k(f listener, l_2 result, zzie reason, Exception e) {
        J(14, result, reason);
        listener.e(result, null);
    }
}
