// Stand-in for Google Play Billing's table of fixed results (com.android.billingclient.api.Q_2 in the shrunk
// library), with the response codes of the billing API.
package com.android.billingclient.api;

public final class Q_2 {
    /** An internal error (ERROR). */
    public static final l_2 h = new l_2(6, "An internal error occurred.");
    /** The service did not answer in time (SERVICE_TIMEOUT). */
    public static final l_2 k = new l_2(-3, "Timeout communicating with service.");
    /** The Play Store service is not connected (SERVICE_DISCONNECTED). */
    public static final l_2 j = new l_2(-1, "Service connection is disconnected.");
    /** Billing config is not supported (FEATURE_NOT_SUPPORTED). */
    public static final l_2 x = new l_2(-2, "Billing config is not supported.");
    /** Alternative billing only is not supported (FEATURE_NOT_SUPPORTED). */
    public static final l_2 C = new l_2(-2, "Play Store version installed does not support alternative billing only.");

    private Q_2() {
    }
}
