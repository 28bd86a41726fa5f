package dump;

/**
 * Hands each echo-cancelled frame set to the dump callback, when one is set.
 */
public final class DumpWriter {
    public volatile DumpCallback callback;

    public void writeFrame(long seq, byte[] mic, byte[] ref, byte[] out, int refSampleRate) {
        DumpCallback cb = callback;
        if (cb != null) {
            cb.onFrame(seq, mic, ref, out, refSampleRate);
        }
    }
}
