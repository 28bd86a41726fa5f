package app.runtime;

import java.util.HashMap;

/**
 * An event as the transport stores it. Filled field by field, then build() checks that every
 * required field is set and returns the finished copy.
 */
public final class EventInternal {
    public String transportName;
    public Integer code;
    public EncodedPayload payload;
    public Long eventMillis;
    public Long uptimeMillis;
    public HashMap<String, String> metadata;

    public EventInternal build() {
        String missing = "";
        if (transportName == null) {
            missing = " transportName";
        }
        if (payload == null) {
            missing += " encodedPayload";
        }
        if (eventMillis == null) {
            missing += " eventMillis";
        }
        if (uptimeMillis == null) {
            missing += " uptimeMillis";
        }
        if (metadata == null) {
            missing += " autoMetadata";
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missing);
        }
        EventInternal event = new EventInternal();
        event.transportName = transportName;
        event.code = code;
        event.payload = payload;
        event.eventMillis = eventMillis;
        event.uptimeMillis = uptimeMillis;
        event.metadata = new HashMap<>(metadata);
        return event;
    }
}
