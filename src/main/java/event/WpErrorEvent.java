package event;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import speech.asr.EventListener;
import speech.asr.EventSource;

/**
 * The wake-up ("wp") event manager, whose fields other roles of the merged class also use (a
 * primitive set being built: entries, entryList, primitiveClass, annotations). There is no wake-up
 * engine here (engine stays unset), so a command ends, for each listener, in wp.error then wp.exit
 * carrying the init error.
 */
public final class WpErrorEvent implements EventSource {
    public Exception initError;
    public Exception error;
    public Context context;
    public List<EventListener> listeners;
    public Handler handler;
    public Object engine;

    public Object entries;
    public Object entryList;
    public Class<?> primitiveClass;
    public Object annotations;

    @Override
    public void addListener(EventListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void sendCommand(String action, String params, byte[] payload) {
        error = initError != null ? initError : new IllegalStateException("wake-up engine unavailable: " + action);
        String message = error.getMessage();
        synchronized (listeners) {
            for (EventListener listener : listeners) {
                handler.post(() -> {
                    listener.onEvent("wp.error", message, null, 0, 0);
                    listener.onEvent("wp.exit", message, null, 0, 0);
                });
            }
        }
    }
}
