package speech.asr;

/**
 * An SDK engine that takes commands and reports events to its listeners.
 */
public interface EventSource {
    void sendCommand(String action, String params, byte[] payload);

    void addListener(EventListener listener);
}
