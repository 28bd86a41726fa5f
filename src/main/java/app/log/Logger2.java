package app.log;

import android.util.Log;

/**
 * The OTA client's Java-side log (also named logging.Logger2 and metrics.Logger2). Messages at or
 * above logLevel, an android.util.Log priority, are written.
 */
public class Logger2 {
    public static volatile int logLevel = Log.INFO;

    private static void write(int priority, String tag, String message) {
        if (priority >= logLevel) {
            Log.println(priority, tag, message);
        }
    }

    public static void log(String tag, String message) {
        write(Log.VERBOSE, tag, message);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message);
    }
}
