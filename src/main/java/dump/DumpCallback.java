package dump;

/**
 * Told when the echo canceller initialises and of each frame it processes.
 */
public interface DumpCallback {
    void onInit();

    void onFrame(long seq, byte[] mic, byte[] ref, byte[] out, int refSampleRate);
}
