/*
 * Keeps one shared manager, created on the first getInstance call and reused afterwards, holding
 * an executor, a connection slot, a payload string and run, cancel and upload flags.
 */
package app.asr;

import android.content.Context;

import app.audiodebug.BackgroundTask;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AsrManager {
    public static AsrManager instance;
    public Context context;
    public ExecutorService executor;
    public String payload;
    public HttpURLConnection connection;
    public BackgroundTask handler;
    public boolean cancelled;
    public boolean running;
    /** Analytics upload on, and verbose debug details in it. */
    public boolean enabled;
    public boolean verbose;
    public String uploadVersion;

    /**
     * The first call sets payload to "", both flags to false and connection to null, then builds a
     * single-thread executor and a BackgroundTask given this manager and 2.
     */
    public static AsrManager getInstance() {
        if (instance == null) {
            AsrManager manager = new AsrManager();
            manager.payload = "";
            manager.running = false;
            manager.cancelled = false;
            manager.connection = null;
            manager.executor = Executors.newSingleThreadExecutor();
            manager.handler = new BackgroundTask(manager, 2);
            instance = manager;
        }
        return instance;
    }
}
