// Stand-in for the WebRTC engine's Java logging facade: writes through android.util.Log.
package com.quavito;

import android.util.Log;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity minSeverity = Severity.LS_INFO;

    public static void enableLogThreads() {
    }

    public static void enableLogTimeStamps() {
    }

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    public static void d(String tag, String message) {
        if (minSeverity.ordinal() <= Severity.LS_INFO.ordinal()) Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        if (minSeverity.ordinal() <= Severity.LS_WARNING.ordinal()) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
