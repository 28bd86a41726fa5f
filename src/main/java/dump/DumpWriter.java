package dump;

import android.os.Handler;

/**
 * Hands each echo-cancelled frame set to the dump callback, when one is set.
 */
public final class DumpWriter {
    public volatile DumpCallback callback;
    /** Set once AsrManager.init has started the "sdk_upload_audio" thread. */
    public boolean initialized;
    /** On that thread: asks the audio-upload switch (AudioUploadHandler kind 3). */
    public Handler handler;
    public int pid;
    public String cuid;

    public void writeFrame(long seq, byte[] mic, byte[] ref, byte[] out, int refSampleRate) {
        DumpCallback cb = callback;
        if (cb != null) {
            cb.onFrame(seq, mic, ref, out, refSampleRate);
        }
    }
}
