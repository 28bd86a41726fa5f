/*
 * Static logging front end that filters messages against one global minimum level and forwards the
 * survivors to a single pluggable sink. Each level method compares its own level with logLevel,
 * formats the text as "[brtc_:TAG] [msg]" and hands it to log(), which drops the message when no
 * sink is set. The sink lives in an AtomicReference so it can be installed or cleared from any
 * thread; until a sink is installed every message is discarded.
 */
package com.baidu.rtc.base.log;

import java.util.concurrent.atomic.AtomicReference;

public class Logger {

    /**
     * Receives every message that passes the level filter, with its level and a throwable that is
     * null for the two-argument methods.
     */
    public interface LoggerSink {
        void onMessage(LogLevel level, String msg, Throwable e);
    }

    /**
     * Declaration order is the severity order: the filters compare ordinals, so inserting or
     * reordering constants changes which messages pass.
     */
    public enum LogLevel {
        LOG_LEVEL_TRACE,
        LOG_LEVEL_DEBUG,
        LOG_LEVEL_INFO,
        LOG_LEVEL_WARNING,
        LOG_LEVEL_ERROR,
    }

    public static final String TAG_PREFIX = "brtc_";
    private static AtomicReference<LoggerSink> sink = new AtomicReference<LoggerSink>();
    private static LogLevel logLevel = LogLevel.LOG_LEVEL_INFO;

    public static void e(String TAG, String msg) {
        // Passes when ERROR is at or above the threshold; with the default INFO, ERROR (ordinal 4)
        // against INFO (2) gives 2 and logs, while DEBUG (1) would give -1 and be dropped.
        if (LogLevel.LOG_LEVEL_ERROR.compareTo(logLevel) >= 0) {
            log(LogLevel.LOG_LEVEL_ERROR, "[brtc_:" + TAG + "] " + "[" + msg + "]", null);
        }
    }

    public static void e(String TAG, String msg, Throwable e) {
        if (LogLevel.LOG_LEVEL_ERROR.compareTo(logLevel) >= 0) {
            log(LogLevel.LOG_LEVEL_ERROR, "[brtc_:" + TAG + "] " + "[" + msg + "]", e);
        }
    }

    public static void d(String TAG, String msg) {
        if (LogLevel.LOG_LEVEL_DEBUG.compareTo(logLevel) >= 0) {
            log(LogLevel.LOG_LEVEL_DEBUG, "[brtc_:" + TAG + "] " + "[" + msg + "]", null);
        }
    }

    public static void i(String TAG, String msg) {
        if (LogLevel.LOG_LEVEL_INFO.compareTo(logLevel) >= 0) {
            log(LogLevel.LOG_LEVEL_INFO, "[brtc_:" + TAG + "] " + "[" + msg + "]", null);
        }
    }

    public static void w(String TAG, String msg) {
        if (LogLevel.LOG_LEVEL_WARNING.compareTo(logLevel) >= 0) {
            log(LogLevel.LOG_LEVEL_WARNING, "[brtc_:" + TAG + "] " + "[" + msg + "]", null);
        }
    }

    public static void w(String TAG, String msg, Throwable e) {
        if (LogLevel.LOG_LEVEL_WARNING.compareTo(logLevel) >= 0) {
            log(LogLevel.LOG_LEVEL_WARNING, "[brtc_:" + TAG + "] " + "[" + msg + "]", e);
        }
    }


    public static LogLevel getLogLevel() {
        return logLevel;
    }

    public static boolean isEnableDebugLog() {
        return LogLevel.LOG_LEVEL_DEBUG.compareTo(logLevel) >= 0;
    }

    public static void setLogLevel(LogLevel logLevel) {
        Logger.logLevel = logLevel;
    }

    /**
     * A null argument clears the sink by compare-and-set rather than storing null outright, so a
     * sink installed concurrently by another thread is not wiped.
     */
    public static void setLoggerSink(LoggerSink sinkIn) {
        if (sinkIn != null) {
            Logger.sink.set(sinkIn);
        } else {
            AtomicReference<LoggerSink> local = Logger.sink;
            LoggerSink old = getSink();
            // Clear only the sink seen here; stop if another thread replaced it meanwhile.
            do {
                if (local.compareAndSet(old, null)) {
                    break;
                }
            } while (local.get() == old);
        }
    }

    private static LoggerSink getSink() {
        LoggerSink local = null;
        local = sink.get();
        return local;
    }

    private static void log(LogLevel level, String msg, Throwable e) {
        if (sink != null) {
            LoggerSink current = getSink();
            if (current != null) {
                current.onMessage(level, msg, e);
            }
        }
    }
}
