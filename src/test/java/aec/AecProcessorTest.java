/*
 * Runs the process-wide echo canceller through one session. Before `initAec` it refuses frames.
 * After loading a model file it processes 20 mic frames that are a half-level copy of 24 kHz
 * playback placed in `PlayCache`'s reference buffer. The test then expects the last output frame
 * to keep under 1% of the mic energy, the reference reader to have consumed all of the playback,
 * and each debug dump to hold exactly the bytes of the frames fed.
 */
package aec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.speechutil.ArrayUtil;
import app.speechutil.SpeechUtils;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AecProcessorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The playback signal at time t (s). */
    private static double playback(double t) {
        return 8000 * Math.sin(2 * Math.PI * 440 * t) + 3000 * Math.sin(2 * Math.PI * 1230 * t);
    }

    @Test
    public void cancelsThePlaybackEchoAndDumpsTheFrames() throws Exception {
        AecProcessor aec = AecInstance.instance;
        aec.initialized = false;   // the processor is process-wide: start from its first state
        aec.aecHandle = 0L;
        byte[] mic = new byte[1024];
        byte[] out = new byte[1024];
        assertEquals(-1, aec.processFrame(mic, mic, out, 1024, 0, 0));   // no native handle yet

        File model = tmp.newFile("aec.mdl");
        Files.write(model.toPath(), new byte[]{1, 2, 3});
        SpeechUtils.debugDir = tmp.newFolder("debug").getAbsolutePath();
        // `SpeechUtils.debugDir` is set before init, and the dumps are later looked for under
        // `aec.debugDir`.
        assertTrue(aec.initAec(1, model.getPath()));

        // The player wrote 20 frames of 24 kHz playback; the mic hears it at half level, at 16 kHz.
        int frames = 20;
        // A 512-sample frame at 16 kHz lasts 32 ms, which is 768 samples at 24 kHz, so 20 frames
        // need 15360 playback samples (30720 bytes).
        short[] played = new short[frames * 768];
        for (int i = 0; i < played.length; i++) {
            played[i] = (short) playback(i / 24000.0);
        }
        // Only the first `limit` bytes of the reference buffer count as written playback.
        System.arraycopy(ArrayUtil.shortsToBytes(played), 0, PlayCache.refBuffer.data, 0, played.length * 2);
        PlayCache.refBuffer.limit = played.length * 2;

        double micEnergy = 0;
        double outEnergy = 0;
        for (int f = 0; f < frames; f++) {
            short[] heard = new short[512];
            for (int i = 0; i < 512; i++) {
                // Sample f*512+i at 16 kHz falls at the same instant as the playback, so mic and
                // reference stay aligned in time.
                heard[i] = (short) (0.5 * playback((f * 512 + i) / 16000.0));
            }
            mic = ArrayUtil.shortsToBytes(heard);
            // Each input argument gets its own copy of the mic frame, and f is passed for both
            // trailing arguments. A processed frame returns its byte count, 1024.
            assertEquals(1024, aec.processFrame(mic.clone(), mic.clone(), out, 1024, f, f));
            if (f == frames - 1) {
                for (short s : heard) {
                    micEnergy += s * s;
                }
                for (short s : ArrayUtil.bytesToShorts(out, 0, 1024)) {
                    outEnergy += s * s;
                }
            }
        }
        // The energy ratio must fall below 1/100, which is at least 20 dB of echo removed from the
        // final frame.
        assertTrue("echo left: " + outEnergy / micEnergy, outEnergy < micEnergy / 100);
        // Each 1024-byte frame at 16 kHz draws 1536 bytes of 24 kHz reference, so 20 frames
        // consume all 30720 bytes.
        assertEquals(frames * 1536, PlayCache.refReader.position);

        aec.executor.submit(() -> { }).get();   // the dumps are written in order on this executor
        File dir = new File(aec.debugDir);
        // The 16 kHz dumps grow by 1024 bytes a frame and the 24 kHz reference dump by 1536.
        assertEquals(frames * 1024, new File(dir, "mic_origin.pcm").length());
        assertEquals(frames * 1536, new File(dir, "ref_origin_24000.pcm").length());
        assertEquals(frames * 1024, new File(dir, "aec_in_ref.pcm").length());
        assertEquals(frames * 1024, new File(dir, "aec_out_linear.pcm").length());
        assertTrue(new String(Files.readAllBytes(new File(dir, "aec_info.txt").toPath())).startsWith("init:16000:1:"));
        // Both debug directories are static, so they are cleared for later tests.
        SpeechUtils.debugDir = "";
        aec.debugDir = "";
    }
}
