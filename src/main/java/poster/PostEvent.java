package poster;

import java.io.InputStream;
import java.util.HashMap;

import speech.asr.EventListener;

/**
 * One queued event post: its message id, the post parameters, the data stream sent after the start
 * message (may be null) and the listener told of the outcome.
 */
public final class PostEvent {
    public String messageId;
    public HashMap<String, Object> params;
    public EventListener listener;
    public InputStream stream;
}
