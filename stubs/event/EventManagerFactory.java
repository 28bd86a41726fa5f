// Interim stand-in for the project's own app.util2.SpeechUtils.createEventManager, which AsrManager names
// event.EventManagerFactory: util2/SpeechUtils.java cannot build before SpeechHub and FallbackHelper do (issues 18,
// 19). This is its "asr" branch as the event channel reads it (the queue in autoMetadata, an engine failure in
// parameters). When util2.SpeechUtils builds, point AsrManager's import at it and delete this file.
package event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.speech.event.StreamingEventChannel;

import com.baidu.speech.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

import speech.asr.EventSource;

public final class EventManagerFactory {
    private EventManagerFactory() {
    }

    /** The "asr" event manager; null for any other name or a null context. */
    public static EventSource createEventManager(Context context, String name) {
        if (context == null || !"asr".equals(name)) {
            return null;
        }
        StreamingEventChannel channel = new StreamingEventChannel();
        channel.autoMetadata = new ArrayList<>();
        channel.transportName = context.getApplicationContext();
        channel.listeners = Collections.synchronizedList(new ArrayList<>());
        channel.handler = new Handler(Looper.getMainLooper());
        try {
            channel.eventMillis = new AsrEngine(context.getApplicationContext());
        } catch (Exception e) {
            LogUtil.f("EventManagerAsr", e);
            channel.parameters = e;
        }
        return channel;
    }
}
