// Stand-in for Google Play Billing's helpers (com.google.android.gms.internal.play_billing.zzc): logging, the
// extras bundle sent with requests and the result read from an activity's result intent.
package com.google.android.gms.internal.play_billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.l_2;

public final class zzc {
    /** Processors available to the client's executor. */
    public static final int zza_2 = Runtime.getRuntime().availableProcessors();

    private zzc() {
    }

    /** Logs an information line. */
    public static void zzm(String tag, String message) {
        Log.i(tag, message);
    }

    /** Logs a warning. */
    public static void zzn(String tag, String message) {
        Log.w(tag, message);
    }

    /** Puts the library version, session id and client time into bundle. */
    public static void zzc(Bundle bundle, String version, String sessionId, long time) {
        bundle.putString("playBillingLibraryVersion", version);
        bundle.putString("sessionId", sessionId);
        bundle.putLong("clientTime", time);
    }

    /** The billing result an activity's result intent carries (RESPONSE_CODE, DEBUG_MESSAGE); an error without one. */
    public static l_2 zzh(Intent intent, String tag) {
        if (intent == null || intent.getExtras() == null) {
            zzn(tag, "Got null intent!");
            return new l_2(6, "An internal error occurred.");
        }
        Bundle extras = intent.getExtras();
        return new l_2(extras.getInt("RESPONSE_CODE", 6), extras.getString("DEBUG_MESSAGE", ""));
    }

    /** The extras bundle of a request. */
    public static Bundle zzg(String version, String sessionId, long time) {
        Bundle bundle = new Bundle();
        zzc(bundle, version, sessionId, time);
        return bundle;
    }
}
