/*
 * Tests BdRTCAudioManager's uplink chain with mixing on. startChain sets an inner callback on
 * PeerClientData that collects what leaves the chain, registers an observer for mixed and
 * processed frames, turns on mixing, and then calls initAudioChain. The tests feed 10 ms frames by
 * calling PeerClientData's record, remote and AEC callbacks as the engine would, and they read the
 * results from blocking queues with short poll timeouts. Samples are 16-bit little-endian.
 */
package com.baidu.rtc.audio;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.baidu.rtc.RTCAudioSamples;
import com.baidu.rtc.base.util.TaskExecutor;
import com.baidu.rtc.model.Constants;
import com.baidu.rtc.model.data.PeerClientData;
import com.quavito.audio.JavaAudioDeviceModule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The uplink audio chain with the mixer: external PCM and a WAV file mixed into captured frames. */
@RunWith(RobolectricTestRunner.class)
public class BdRTCAudioManagerTest {
    private final BdRTCAudioManager manager = new BdRTCAudioManager(RuntimeEnvironment.getApplication());
    private final PeerClientData data = new PeerClientData(new TaskExecutor());
    /**
     * Frames handed to innerAudioSamplesCallback, which is what the chain passes on after mixing.
     */
    private final BlockingQueue<short[]> uplink = new LinkedBlockingQueue<>();
    private final BlockingQueue<short[]> mixed = new LinkedBlockingQueue<>();
    /**
     * The timestampUs of each mixed frame, in the same order as the frames in mixed.
     */
    private final BlockingQueue<Long> mixedTimesUs = new LinkedBlockingQueue<>();
    private final BlockingQueue<short[]> processed = new LinkedBlockingQueue<>();

    /**
     * Repeats the value pattern count times, so pcm(2, 1, 2) gives 1, 2, 1, 2 in 8 bytes. The flip
     * makes the limit the written length, and the array has no spare bytes, so array() and limit()
     * agree.
     */
    private static ByteBuffer pcm(int count, short... values) {
        ByteBuffer buffer = ByteBuffer.allocate(count * values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            for (short v : values) {
                buffer.putShort(v);
            }
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Two bytes make one short, read little-endian, so 960 bytes become 480 samples.
     */
    private static short[] shorts(JavaAudioDeviceModule.up samples) {
        short[] out = new short[samples.getData().length / 2];
        ByteBuffer.wrap(samples.getData()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
        return out;
    }

    /** 10 ms of samples of one value, as the engine hands them on. */
    private static JavaAudioDeviceModule.AudioSamples samples(short value) {
        // 480 samples at 48000 Hz is 10 ms, in a 960-byte array.
        return new JavaAudioDeviceModule.AudioSamples(2, 1, 48000, pcm(480, value).array());
    }

    /** What the engine does with each 10 ms of microphone samples. */
    private void capture(short value) {
        data.recordSamplesCallback.onAudioSamples(samples(value));
    }

    /**
     * The observer and the mix flag are set before initAudioChain. The record, remote and AEC
     * callbacks on data are only called after this method has run.
     */
    private void startChain() {
        data.innerAudioSamplesCallback = new JavaAudioDeviceModule.AudioSamplesCallback() {
            @Override
            public void onAudioSamples(JavaAudioDeviceModule.up samples) {
                uplink.add(shorts(samples));
            }
        };
        manager.setAudioFrameObserver(new Constants.IAudioFrameObserve() {
            public void onRecordAudioFrame(RTCAudioSamples samples) {
            }

            public void onMixedAudioFrame(RTCAudioSamples samples) {
                mixed.add(shorts(samples));
                mixedTimesUs.add(samples.timestampUs);
            }

            public void onPlaybackAudioFrame(RTCAudioSamples samples) {
            }

            public void onRecordProcessedAudioFrame(RTCAudioSamples samples) {
                processed.add(shorts(samples));
            }
        });
        manager.enableAudioMix(true);
        manager.initAudioChain(data, new AudioConfig());
    }

    @Test
    public void externalAudioIsMixedIntoUplinkFrames() throws Exception {
        // no chain with a mixer yet
        assertEquals(0, manager.setExternalMixAudio(pcm(1, (short) 1), 2));
        startChain();

        // The buffer holds two samples (4 bytes), which is also the second argument. The return
        // value is now 1 because the chain has a mixer.
        assertEquals(1, manager.setExternalMixAudio(pcm(1, (short) 1000, (short) 30000), 4));
        capture((short) 3000);
        short[] frame = uplink.poll(1, MILLISECONDS);
        assertEquals(480, frame.length);
        // 3000 + 1000 = 4000, and 3000 + 30000 = 33000, which is above 32767, so frame[1] clamps
        // to Short.MAX_VALUE. frame[2] stays 3000 because the external data covers only two
        // samples.
        assertEquals(4000, frame[0]);
        assertEquals(Short.MAX_VALUE, frame[1]);
        assertEquals(3000, frame[2]);
        assertEquals(3000, mixed.poll(1, MILLISECONDS)[2]);
    }

    @Test
    public void remotePlaybackIsMixedIntoUplinkFramesWhenAskedFor() throws Exception {
        // Must be set before startChain so that the remote samples are mixed into captured frames.
        manager.setMixWithSink(true);
        startChain();
        data.remoteSamplesCallback.onAudioSamples(samples((short) 200));
        capture((short) 3000);
        // The remote frame of 200 is given before the capture of 3000, so the uplink frame carries
        // 3200.
        assertEquals(3200, uplink.poll(1, MILLISECONDS)[0]);
    }

    @Test
    public void observedFramesCarryTheCurrentSamplesAndMicrosecondTimes() throws Exception {
        startChain();
        capture((short) 3000);
        // The timestamp is within 10_000_000 µs (10 s) of System.nanoTime() / 1000, so it is in
        // microseconds on the nanoTime clock.
        assertTrue(Math.abs(mixedTimesUs.poll(1, MILLISECONDS) - System.nanoTime() / 1000) < 10_000_000);
        data.aecSamplesCallback.onAudioSamples(samples((short) 1));
        data.aecSamplesCallback.onAudioSamples(samples((short) 2));
        // Each AEC frame reaches onRecordProcessedAudioFrame in the order it was given, carrying
        // its own value.
        assertEquals(1, processed.poll(1, MILLISECONDS)[0]);
        assertEquals(2, processed.poll(1, MILLISECONDS)[0]);
    }

    @Test
    public void wavFilePlayedAlongReachesTheObserver() throws Exception {
        startChain();
        // 500 ms of 48 kHz stereo, left 400 and right 600
        ByteBuffer samples = pcm(24000, (short) 400, (short) 600);
        File wav = File.createTempFile("mix", ".wav");
        // A standard 44-byte PCM WAV header: the RIFF size is 36 plus the data bytes, then a
        // 16-byte fmt chunk with format 1, 2 channels, 48000 Hz, a byte rate of 48000 × 4 and a
        // block align of 4 at 16 bits, then the data size. Here the data is 24000 × 2 × 2 = 96000
        // bytes.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + samples.limit()).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(48000).putInt(48000 * 4).putShort((short) 4)
                .putShort((short) 16).put("data".getBytes()).putInt(samples.limit());
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(header.array());
            out.write(samples.array());
        }
        // repeated without limit, so a slow first frame cannot leave the file ended before a capture
        assertEquals(1, manager.setExternalMixAudio(wav.getPath(), true, -1, 0));

        short[] frame = null;
        long deadline = System.currentTimeMillis() + 30000;
        // Silent frames are captured every 10 ms until the mixed observer returns a frame whose
        // first sample is nonzero, or until 30 s have passed. With a silent microphone, any
        // nonzero value can only come from the file.
        while (System.currentTimeMillis() < deadline && (frame == null || frame[0] == 0)) {
            Thread.sleep(10);
            capture((short) 0);
            frame = mixed.poll();
        }
        // The expected 500 is the mean of the left value 400 and the right value 600.
        assertNotNull(frame);
        // the stereo file comes down to the chain's one channel
        assertEquals(500, frame[0]);
        assertTrue(uplink.size() > 0);
        manager.destroy();
    }
}
