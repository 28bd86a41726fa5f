package app.audio;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAudioRecord;

/** Test audio: spoken-like PCM with a given loudness contour, Robolectric's AudioRecord fed with it, and waits on what it drives. */
public final class TestMic {
    private TestMic() {
    }

    /** 16-bit mono PCM at rate: 100 ms per level, a 440 Hz tone scaled by the level (0 is silence). */
    public static byte[] utterance(int rate, double... levels) {
        int per = rate / 10;
        byte[] pcm = new byte[levels.length * per * 2];
        for (int i = 0; i < levels.length * per; i++) {
            int s = (int) (levels[i / per] * 9000 * Math.sin(2 * Math.PI * 440 * i / rate));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** Makes every AudioRecord read pcm (then silence), one read each few ms, as a mic gives it. */
    public static void feed(byte[] pcm) {
        AtomicInteger pos = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(6);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = 0; i < size; i++) {
                    int p = pos.getAndIncrement();
                    data[offset + i] = p < pcm.length ? pcm[p] : 0;
                }
                return size;
            }
        });
    }

    /** Runs the main looper until check holds. */
    public static void await(String what, Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(what + " never happened");
    }

    /** Waits up to 2 s for the shared recorder to stop, which it does once its last stream is closed. */
    public static void awaitRecorderReleased() throws InterruptedException {
        for (int i = 0; i < 200 && SharedRecordInputStream.sInnerSourceInputStream != null; i++) {
            Thread.sleep(10);
        }
    }
}
