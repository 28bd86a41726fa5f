package speech.asr;

/**
 * Receives SDK events: a name such as "asr.partial", its JSON parameters and optional data.
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
