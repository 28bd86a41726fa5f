package event;

/**
 * Event name and its parameters.
 */
public final class EventPayload {
    /**
     * Plain holder; both fields start null and are set directly.
     */
    public String name;
    public String params;
}
