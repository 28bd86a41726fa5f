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
import speech.asr.EventListener;

import java.util.List;

/**
 * Kind 0 expects a SpeechHub target, 1 a LogCacheManager, and anything else an EventDispatcher; a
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

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        switch (kind) {
            case 0:
                LogUtil.g("a", "onEvent listeners.size=" + ((List) ((SpeechHub) target).primary).size());
                // Holding the list's lock keeps concurrent changes from breaking the loop;
                // listeners run later from the handler's queue.
                synchronized ((List) ((SpeechHub) target).primary) {
                    for (EventListener listener : (List<EventListener>) ((SpeechHub) target).primary) {
                        ((Handler) ((SpeechHub) target).extra).post(new EventPostTask(listener, name, params, 0));
                        // Stats are recorded once per listener, not once per event.
                        if (SpeechUtils.enableStats) {
                            AnalysisInterceptor.c().d(name, params);
                        }
                    }
                }
                break;
            case 1:
                LogUtil.g("EventManagerWp", "onEvent listeners.size=" + ((List) ((LogCacheManager) target).listeners).size());
                // Ready or exit resets the stored crash counter to 0 before listeners are
                // notified.
                if ("wp.exit".equals(name) || "wp.ready".equals(name)) {
                    LogUtil.b("EventManagerWp", "reset OTA_CRASH_COUNT, name: " + name);
                    PrefsStore.saveInt((Context) ((LogCacheManager) target).context, "wak_ota_crash_detect", 0);
                }
                synchronized ((List) ((LogCacheManager) target).listeners) {
                    for (EventListener listener : (List<EventListener>) ((LogCacheManager) target).listeners) {
                        ((Handler) ((LogCacheManager) target).handler).post(new EventPostTask(listener, name, params, 1));
                        if (SpeechUtils.enableStats) {
                            AnalysisInterceptor.c().d(name, params);
                        }
                    }
                }
                break;
            default:
                LogUtil.b("d", "onEvent name: " + name + ", params: " + params + ", dCSEvent " + ((EventDispatcher) target).subscriber + ", size: " + (((EventDispatcher) target).events.size()));
                // Null or empty names are dropped without notifying anyone.
                if (!TextUtils.isEmpty(name)) {
                    try {
                        // The subscriber and its listener may be null; the data arguments are not
                        // forwarded.
                        if (((EventDispatcher) target).subscriber != null && (((EventDispatcher) target).subscriber.listener != null)) {
                            ((EventDispatcher) target).subscriber.listener.onEvent(name, params, null, 0, 0);
                        }
                        // Shares the try with the callback, so a throwing subscriber skips this
                        // put; the exception is only logged.
                        if (name.equals("dcs.finish")) {
                            ((EventDispatcher) target).events.put(1);
                        }
                    } catch (Exception e) {
                        LogUtil.c("d", "callback exception" + e);
                    }
                }
        }
    }


}
