// Stand-in for the speech SDK's log utility (its native log file is a plain Java file here). It writes
// through android.util.Log when the message's level is at or above the level in b.
package com.baidu.speech.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class LogUtil {
    /** The lowest android.util.Log level written. */
    public static int b = Log.WARN;
    /** Set once the log file is open. */
    public static boolean a;
    private static Writer logFile;

    private static void write(int level, String tag, String... messages) {
        if (level >= b) {
            Log.println(level, tag, a(messages));
        }
    }

    public static String a(String[] messages) {
        return messages == null ? "" : String.join("", messages);
    }

    public static void g(String tag, String... messages) {
        write(Log.VERBOSE, tag, messages);
    }

    public static void e(String tag, String... messages) {
        write(Log.DEBUG, tag, messages);
    }

    public static void b(String tag, String... messages) {
        write(Log.INFO, tag, messages);
    }

    public static void c(String tag, String... messages) {
        write(Log.WARN, tag, messages);
    }

    public static void d(String tag, String... messages) {
        write(Log.ERROR, tag, messages);
    }

    public static void f(String tag, Throwable throwable) {
        if (Log.ERROR >= b) {
            Log.e(tag, String.valueOf(throwable), throwable);
        }
    }

    /** Appends a line to the log file, when one is open. */
    public static synchronized void h(String tag, String message) {
        if (logFile == null) {
            return;
        }
        try {
            logFile.write(tag + ": " + message + "\n");
            logFile.flush();
        } catch (IOException e) {
            Log.w("LogUtil", "log file write failed", e);
        }
    }

    /** Opens (appending, or anew when mode is false) the log file in the folder; size is in MB. */
    public static synchronized void nativeOpenLogFile(String folder, double sizeMb, boolean append) {
        try {
            new java.io.File(folder).mkdirs();
            logFile = new FileWriter(new java.io.File(folder, "speech.log"), append);
            a = true;
        } catch (IOException e) {
            Log.w("LogUtil", "log file open failed", e);
        }
    }
}
