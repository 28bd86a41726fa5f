// Stand-in for Google Play Billing's failure reasons (com.google.android.gms.internal.play_billing.zzie).
package com.google.android.gms.internal.play_billing;

public enum zzie {
    SERVICE_CONNECTION_NOT_READY,
    SERVICE_RESET_TO_NULL,
    GET_BILLING_CONFIG_NOT_SUPPORTED,
    GET_BILLING_CONFIG_SERVICE_CALL_EXCEPTION,
    ALTERNATIVE_BILLING_ONLY_NOT_SUPPORTED,
    CREATE_ALTERNATIVE_BILLING_ONLY_TOKEN_SERVICE_CALL_EXCEPTION,
    IS_ALTERNATIVE_BILLING_ONLY_AVAILABLE_SERVICE_CALL_EXCEPTION
}
