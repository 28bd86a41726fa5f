package poster;

import android.content.Context;

import app.core.SpeechHub;

import com.baidu.speech.utils.LogUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * The shared event poster: callers enqueue events under lock; one thread posts each in turn to the
 * event-post core (SpeechHub kind 1): "eventpost.start" with the event's parameters, then
 * "eventpost.data" with the stream's bytes when it has one.
 */
public final class EventPosterHolder {
    public static final EventPosterHolder poster = new EventPosterHolder();

    public final Object lock = new Object();
    public final LinkedBlockingQueue<PostEvent> eventQueue = new LinkedBlockingQueue<>();
    public boolean initialized;
    public int messageCounter;
    private SpeechHub core;

    /** Builds the event-post core (throws when it cannot) and starts the posting thread. */
    public void init(Context context) throws Exception {
        core = new SpeechHub(context);
        initialized = true;
        Thread thread = new Thread(this::run, "EventPoster");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (true) {
            try {
                post(eventQueue.take());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void post(PostEvent event) {
        int error = 0;
        try (InputStream stream = event.stream) {
            if (core.postMessage("eventpost.start", new JSONObject(event.params).toString()) != null) {
                error = 3;
            } else if (event.stream != null) {
                byte[] data;
                try (InputStream in = event.stream) {
                    data = in.readAllBytes();
                }
                JSONObject params = new JSONObject().put("messageId", event.messageId)
                        .put("dcs_data", new String(data, StandardCharsets.UTF_8)).put("max_data_len", data.length);
                if (core.postMessage("eventpost.data", params.toString()) != null) {
                    error = 3;
                }
            }
        } catch (Exception e) {
            LogUtil.f("c", e);
            error = 3;
        }
        if (event.listener != null) {
            String result = "{\"messageId\":\"" + event.messageId + "\",\"error\":" + error + "}";
            event.listener.onEvent("eventpost.finish", result, null, 0, 0);
        }
    }
}
