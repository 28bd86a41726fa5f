/*
 * Covers the life of `SharedRecordInputStream`. Constructing one initializes the process-wide echo
 * canceller and a static resampler. Reads return 0 until a full 1024-byte packet of non-silent
 * audio is ready. Closing the last stream ends its capture executor and tears down both the
 * resampler and the canceller. The same recording is also read through `MultiSourceInputStream`,
 * and a reader blocked when its source throws must receive that `IOException`.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import aec.AecInstance;
import aec.AecProcessor;
import app.speechutil.SpeechUtils;
import com.baidu.speech.utils.ResampleManager;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedRecordInputStreamTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aSourceStreamIsReadAndItsResamplerAndEchoCancellerAreFreedWithTheLastStream() throws Exception {
        AecProcessor aec = AecInstance.instance;
        aec.initialized = false;   // the processor is process-wide: start from its first state
        aec.aecHandle = 0L;
        // The model path points at an empty temporary file, yet construction is expected to
        // initialize the canceller.
        SpeechUtils.aecModelPath = tmp.newFile("aec.mdl").getPath();
        SharedRecordInputStream in = new SharedRecordInputStream(1, 16, 0, 0,
                new ByteArrayInputStream(TestMic.utterance(24000, 0.5, 0.5)), false);
        // The static resampler is kept in a local so the same instance can be checked after close.
        ResampleManager resampler = SharedRecordInputStream.mResampleManager;
        assertTrue(aec.initialized);
        assertNotEquals(0L, aec.aecHandle);

        byte[] packet = new byte[1024];
        int read;
        // A read returns 0 while no full packet is buffered, so the loop sleeps 5 ms and retries.
        while ((read = in.read(packet, 0, packet.length)) == 0) {
            Thread.sleep(5);
        }
        assertEquals(1024, read);
        long energy = 0;
        for (int i = 0; i < packet.length; i += 2) {
            // Each sample is decoded as little-endian 16-bit; a sum of absolute values above 0
            // means the packet is not silence.
            energy += Math.abs((short) ((packet[i] & 0xff) | (packet[i + 1] << 8)));
        }
        assertTrue(energy > 0);

        in.close();
        // `shutdown` lets `awaitTermination` return as soon as the capture task has ended.
        in.executor.shutdown();
        assertTrue(in.executor.awaitTermination(5, TimeUnit.SECONDS));   // the capture thread ends with the last stream
        // Closing the last stream must leave the resampler uninitialized and the canceller without
        // a native handle.
        assertFalse(resampler.initialized);
        assertFalse(aec.initialized);
        assertEquals(0L, aec.aecHandle);
    }

    @Test
    public void theSharedRecordingIsReadInBulkThroughItsMultiSourceWrapper() throws Exception {
        SpeechUtils.aecModelPath = tmp.newFile("aec.mdl").getPath();
        // The wrapper is built over the same kind of 24 kHz source, 0.2 s long.
        MultiSourceInputStream in = new MultiSourceInputStream(1,
                new ByteArrayInputStream(TestMic.utterance(24000, 0.5, 0.5)), 0, false);
        byte[] packet = new byte[1024];
        int read;
        while ((read = in.read(packet, 0, packet.length)) == 0) {
            Thread.sleep(5);
        }
        assertEquals(1024, read);
        in.close();
    }

    @Test
    public void aReaderWaitingWhenTheSourceFailsGetsTheError() throws Exception {
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("mic gone");
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                try {
                    Thread.sleep(300);   // the reader is waiting by now
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every bulk read fails, so the capture side never delivers audio.
                throw new IOException("mic gone");
            }
        };
        SpeechUtils.aecModelPath = tmp.newFile("aec.mdl").getPath();
        SharedRecordInputStream in = new SharedRecordInputStream(1, 16, 0, 0, failing, false);
        // The loop never ends normally; only an exception out of `read` stops it, and that
        // exception reaches `get` as the cause of an `ExecutionException`.
        Future<?> reading = Executors.newSingleThreadExecutor().submit(() -> {
            byte[] packet = new byte[1024];
            while (true) {
                in.read(packet, 0, packet.length);
            }
        });
        try {
            // A reader still blocked after 5 s surfaces as a `TimeoutException`, which this catch
            // does not take, so the test fails.
            reading.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IOException);
        } finally {
            // The stream is closed even on failure, so the shared source is released for later
            // tests.
            in.close();
        }
    }
}
