// Stand-in for the WebRTC engine's Java logging facade: writes through android.util.Log.
package com.quavito;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static volatile Severity minSeverity = Severity.LS_INFO;
    /** Injected loggers and log files (PeerConnectionFactory, CallSessionFileRotatingLogSink). */
    private static final Map<Loggable, Severity> sinks = new ConcurrentHashMap<>();

    static void addSink(Loggable sink, Severity severity) {
        sinks.put(sink, severity);
    }

    static void removeSink(Loggable sink) {
        sinks.remove(sink);
    }

    private static void toSinks(Severity severity, String tag, String message) {
        for (Map.Entry<Loggable, Severity> sink : sinks.entrySet()) {
            if (severity.ordinal() >= sink.getValue().ordinal()) {
                sink.getKey().onLogMessage(message, severity, tag);
            }
        }
    }

    /**
     * Empty here, as is enableLogTimeStamps; in WebRTC they add thread ids and timestamps to
     * native log lines.
     */
    public static void enableLogThreads() {
    }

    public static void enableLogTimeStamps() {
    }

    public static void enableLogToDebugOutput(Severity severity) {
        minSeverity = severity;
    }

    public static void d(String tag, String message) {
        toSinks(Severity.LS_INFO, tag, message);
        if (minSeverity.ordinal() <= Severity.LS_INFO.ordinal()) Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        toSinks(Severity.LS_WARNING, tag, message);
        if (minSeverity.ordinal() <= Severity.LS_WARNING.ordinal()) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        toSinks(Severity.LS_ERROR, tag, message);
        // Errors reach android.util.Log whatever minSeverity is, even LS_NONE, unlike WebRTC's
        // debug output.
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable e) {
        toSinks(Severity.LS_ERROR, tag, message + ": " + e);
        Log.e(tag, message, e);
    }
}
