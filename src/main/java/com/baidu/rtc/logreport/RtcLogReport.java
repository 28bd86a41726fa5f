package com.baidu.rtc.logreport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.baidu.rtc.base.log.Logger;

/**
 * The statistics reports of a session (JSON), by kind: 0 device info, 1 room event, 3 service
 * level. They go to the report log; no report server is reached.
 */
public class RtcLogReport {
    private static final String TAG = Logger.TAG_PREFIX + "log_report";
    private static final RtcLogReport INSTANCE = new RtcLogReport();

    public static RtcLogReport getInstance() {
        return INSTANCE;
    }

    public void report(String json, int kind) {
        Logger.i(TAG, "kind:" + kind + " " + json);
    }

    /** "wifi", "mobile", ... as the platform names the active network; "none" without one. */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getTypeName().toLowerCase();
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
