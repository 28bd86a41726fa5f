// Stand-in for Google Play Billing's helpers (com.google.android.gms.internal.play_billing.zzc): logging and the
// extras bundle sent with requests.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.util.Log;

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

    /** The extras bundle of a request. */
    public static Bundle zzg(String version, String sessionId, long time) {
        Bundle bundle = new Bundle();
        zzc(bundle, version, sessionId, time);
        return bundle;
    }
}
