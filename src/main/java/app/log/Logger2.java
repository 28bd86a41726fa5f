package app.log;

import android.util.Log;

/**
 * The OTA client's Java-side log (also named logging.Logger2, metrics.Logger2 and
 * app.otalog.OtaLog). Messages at or above logLevel, an android.util.Log priority, are written.
 */
public class Logger2 {
    public static volatile int logLevel = Log.INFO;
    /** The OTA client's network engine switch: solteto (turbonet) when on, okhttp when off. */
    public static volatile boolean useSolteto;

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

    /** Each byte as one char (Latin-1), so a model file's header can be scanned for its fields. */
    public static char[] toChars(byte[] bytes) {
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return chars;
    }
}
