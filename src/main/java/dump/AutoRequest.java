package dump;

import android.os.Handler;
import android.os.HandlerThread;

import speech.upload.ConfigUploader;
import speech.upload.UploaderHolder;

/**
 * While debug logging is on, asks the config server again every intervalMs on the "switchRequest"
 * thread (AudioUploadHandler kind 2, message 100), so switch changes arrive without a new init.
 */
public final class AutoRequest {
    public static final long intervalMs = 10 * 60 * 1000L;
    private static AutoRequest instance;

    public final ConfigUploader client = UploaderHolder.DEFAULT_UPLOADER;
    public int pid;
    public String cuid;
    public boolean running;
    public HandlerThread thread;
    public Handler handler;

    public static synchronized AutoRequest getInstance() {
        if (instance == null) {
            instance = new AutoRequest();
        }
        return instance;
    }
}
