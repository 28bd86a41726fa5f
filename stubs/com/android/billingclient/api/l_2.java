// Stand-in for Google Play Billing's BillingResult (com.android.billingclient.api.l_2 in the shrunk library): a
// response code and its debug message.
package com.android.billingclient.api;

public final class l_2 {
    public final int a;
    public final String b;

    public l_2(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + a + ", Debug Message: " + b;
    }
}
