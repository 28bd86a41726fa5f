// Stand-in for the WebRTC engine's CallSessionFileRotatingLogSink: log lines at or above the
// severity go to dir/webrtc_log_0; past maxFileSize bytes it moves to webrtc_log_1 and starts over.
package com.quavito;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CallSessionFileRotatingLogSink implements Loggable {
    private final File current;
    private final File previous;
    private final int maxFileSize;
    private FileWriter writer;

    public CallSessionFileRotatingLogSink(String dirPath, int maxFileSize, Logging.Severity severity) {
        // A null dirPath throws NullPointerException here from File, unlike WebRTC, which throws
        // IllegalArgumentException.
        File dir = new File(dirPath);
        dir.mkdirs();
        this.current = new File(dir, "webrtc_log_0");
        this.previous = new File(dir, "webrtc_log_1");
        this.maxFileSize = maxFileSize;
        Logging.addSink(this, severity);
    }

    @Override
    public synchronized void onLogMessage(String message, Logging.Severity severity, String tag) {
        try {
            if (writer != null && current.length() > maxFileSize) {
                writer.close();
                writer = null;
                previous.delete();
                current.renameTo(previous);
            }
            if (writer == null) {
                writer = new FileWriter(current, true);
            }
            writer.write(System.currentTimeMillis() + " " + severity + " " + tag + ": " + message + "\n");
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    public synchronized void dispose() {
        Logging.removeSink(this);
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}
