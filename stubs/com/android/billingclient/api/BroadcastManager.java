// Stand-in for Google Play Billing's purchases broadcast manager (a field of the client in the shrunk library): it
// holds the app's purchases listener, b.
package com.android.billingclient.api;

public final class BroadcastManager {
    public PurchasesUpdatedListener b;
}
