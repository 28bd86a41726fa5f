/*
 * Writes SDK messages to the Android log under one tag, gating each severity by a numeric level: 1
 * or more enables errors, 2 warnings, 3 the missing-handler line, and only 5 debug.
 */
package app.log;

import android.util.Log;

import app.logging.Logger;

public final class AndroidLogger implements Logger {

    public int level;

    public AndroidLogger(int level) {
        this.level = level;
    }

    @Override
    public void error(String message) {
        if (this.level >= 1) {
            Log.e("StatsReportSdk", message);
        }
    }

    @Override
    public void errorWithCause(String message, Throwable th) {
        if (this.level >= 1) {
            Log.e("StatsReportSdk", message, th);
        }

    }

    @Override
    public void warn(String message) {
        if (this.level >= 2) {
            Log.w("StatsReportSdk", message);
        }

    }

    @Override
    public void logHandlerMissing() {
        if (this.level >= 3) {
            Log.i("StatsReportSdk", "APMAgent addLogWithHandler failed, cause APMUploadHandler is null or log is empty!");
        }

    }

    @Override
    public void debug(String message) {
        // Debug needs exactly level 5, so level 4 logs everything except debug.
        if (this.level == 5) {
            Log.d("StatsReportSdk", message);
        }

    }

    @Override
    public void setLevel(int i) {
        // Valid levels run from 1 (errors only) to 5 (everything), and a rejected value leaves the
        // level unchanged.
        if (i > 5 || i < 1) {
            throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
        }
        this.level = i;
    }

    /**
     * Leaves level at 0, which suppresses every message.
     */
    public AndroidLogger() {}
}
