/*
 * Implements EventListener and relays each incoming event according to kind. For kinds 0 and 1 it
 * wraps the name and params in an EventPayload and posts one DispatchTask per registered listener
 * to the target's Handler while holding the listener list's lock. It then passes the event to
 * AnalysisInterceptor when stats are enabled. Other kinds call the target's subscriber listener
 * directly on the calling thread and call put(1) on the target's events for dcs.finish. In every
 * branch the data, offset and length arguments are dropped.
 */
package event;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.analysis.AnalysisInterceptor;

import app.core.SpeechHub;
import app.speechutil.PrefsStore;
import app.speechutil.SpeechUtils;
import dcs.EventDispatcher;
import futures.DispatchTask;
import speech.asr.EventListener;

import java.util.List;

/**
 * Kind 0 expects a SpeechHub target, 1 a WpErrorEvent, and anything else an EventDispatcher; a
 * mismatch fails with ClassCastException on the first event.
 */
public final class EventForwarder implements EventListener {
    /**
     * Forwards events to the listeners held by the target; the kind selects the target's type.
     */
    public EventForwarder(Object resource,int type) {
        this.kind = type;
        this.target =resource;
    }

    public final int kind;
    public final Object target;

    /**
     * Called once per listener inside the loops, so listeners never share an EventPayload
     * instance.
     */
    private static EventPayload payload(String name, String params) {
        EventPayload payload = new EventPayload();
        payload.name = name;
        payload.params = params;
        return payload;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        switch (kind) {
            case 0:
                LogUtil.g("a", "onEvent listeners.size=" + ((List) ((SpeechHub) target).primary).size());
                // Holding the list's lock for the whole loop stops other code that locks the same
                // list from changing it mid-iteration. Each post only queues work, so listeners
                // run later on the Handler's thread, outside this lock.
                synchronized ((List) ((SpeechHub) target).primary) {
                    for (EventListener listener : (List<EventListener>) ((SpeechHub) target).primary) {
                        ((Handler) ((SpeechHub) target).extra).post(new DispatchTask(2, payload(name, params), listener));
                    }
                    if (SpeechUtils.enableStats) {
                        AnalysisInterceptor.getInstance().onEvent(name, params);
                    }
                }
                break;
            case 1:
                LogUtil.g("EventManagerWp", "onEvent listeners.size=" + ((List) ((WpErrorEvent) target).listeners).size());
                // Either wp.exit or wp.ready stores 0 under wak_ota_crash_detect before any
                // listener is notified.
                if ("wp.exit".equals(name) || "wp.ready".equals(name)) {
                    LogUtil.b("EventManagerWp", "reset OTA_CRASH_COUNT, name: " + name);
                    PrefsStore.saveInt((Context) ((WpErrorEvent) target).context, "wak_ota_crash_detect", 0);
                }
                synchronized ((List) ((WpErrorEvent) target).listeners) {
                    for (EventListener listener : (List<EventListener>) ((WpErrorEvent) target).listeners) {
                        ((Handler) ((WpErrorEvent) target).handler).post(new DispatchTask(2, payload(name, params), listener));
                    }
                    if (SpeechUtils.enableStats) {
                        AnalysisInterceptor.getInstance().onEvent(name, params);
                    }
                }
                break;
            default:
                LogUtil.b("d", "onEvent name: " + name + ", params: " + params + ", dCSEvent " + ((EventDispatcher) target).subscriber + ", size: " + (((EventDispatcher) target).events.size()));
                // A null or empty name is ignored, so neither the subscriber nor events sees it.
                if (!TextUtils.isEmpty(name)) {
                    try {
                        // Only the name and params are passed on; the binary arguments become
                        // null, 0, 0.
                        if (((EventDispatcher) target).subscriber != null && (((EventDispatcher) target).subscriber.listener != null)) {
                            ((EventDispatcher) target).subscriber.listener.onEvent(name, params, null, 0, 0);
                        }
                        // dcs.finish reaches the subscriber first, and only then is 1 put into
                        // events.
                        if (name.equals("dcs.finish")) {
                            ((EventDispatcher) target).events.put(1);
                        }
                    } catch (Exception e) {
                        // An exception from the subscriber callback or from put is logged and
                        // swallowed instead of reaching the caller.
                        LogUtil.c("d", "callback exception" + e);
                    }
                }
        }
    }


}
