// Stand-in for Google Play Billing's testing client (com.android.billingclient.api.N_2 in the shrunk library): a
// client that may bind a billing override service. There is no override service here either, so its requests are
// answered as disconnected (nothing is paid).
package com.android.billingclient.api;

import android.content.Context;
import android.util.Log;

import app.media.MediaDelegate;

import billing.KeyData;

import com.google.android.gms.internal.play_billing.zzam;

import io.flutter.plugins.inapppurchase.e_2;
import io.flutter.plugins.inapppurchase.f;

import purchase.Payload;

public class N_2 extends d_2 {
    /** The bound override service, or null. */
    public zzam J;
    /** The override connection's state: 0 disconnected, 2 connected. */
    public int I;

    public N_2(Context context) {
        super(context);
    }

    /** Records the override service's connection for the given API level. */
    public void R(int apiLevel) {
        Log.i("BillingClientTesting", "override service connected, api " + apiLevel + ", state " + I);
    }

    /** A product details query: answered as disconnected. */
    public static void T(N_2 client, KeyData params, f listener) {
        listener.e(Q_2.j, null);
    }

    /** A consume request: answered as disconnected, with the purchase token. */
    public static void U(N_2 client, Payload params, f listener) {
        listener.f(Q_2.j, params.token);
    }

    /** A billing program request: answered as disconnected. */
    public static void V(N_2 client, MediaDelegate params, e_2 listener) {
        listener.a(Q_2.j, null);
    }
}
