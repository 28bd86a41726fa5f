/*
 * Keeps the sink of the single current event-channel listener: onListen stores it and onCancel
 * clears it, so a newer listener replaces an older one.
 */
package flutter.events;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;

/**
 * 保存当前监听者的 EventSink
 *
 * 只支持单监听者
 */
public final class EventStreamHandler implements EventChannel.StreamHandler {
    public EventChannel.EventSink sink;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        sink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }
}
