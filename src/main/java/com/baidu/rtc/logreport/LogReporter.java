package com.baidu.rtc.logreport;

import com.baidu.rtc.base.log.Logger;

import java.util.Arrays;

/**
 * Writes session steps to the report log, each with the user it belongs to. The arguments are
 * where the step was taken from, then its details.
 */
public class LogReporter {
    private static final String TAG = Logger.TAG_PREFIX + "report";
    private static final LogReporter INSTANCE = new LogReporter();

    private volatile long userId;

    public static LogReporter getInstance() {
        return INSTANCE;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public static void report(LogEvent event, Object[] args) {
        Logger.i(TAG, "uid:" + INSTANCE.userId + " " + event + " " + Arrays.toString(args));
    }

    /** An error text as it goes into a report: never null, on one line. */
    public static String errorInfo(String message) {
        return message == null ? "" : message.replace('\n', ' ');
    }
}
