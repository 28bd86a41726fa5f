/*
 * Holds the static playback ring buffer and its reader, which AecProcessor polls for 32 ms
 * reference chunks, plus per-instance resampling of those chunks to 16 kHz. The buffer and reader
 * are shared by all instances, while sampleRate and the resampler live on the holder's instance.
 */
package aec;

import app.util.CommonUtils;

import buffer.BufferStream;
import buffer.RingBuffer;

import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.ResampleManager;

import java.util.Arrays;

public final class PlayCache {
    public static final RingBuffer refBuffer;
    public static final BufferStream refReader;
    public int sampleRate;  // 播放数据sample rate
    public static int playCount = 0;
    public static int playPos = 0;
    public ResampleManager resampler;
    public byte[] resampleBuffer;
    public static PlayCache current = null;

    static {
        LogUtil.e("BD>PlayCache", "loadLibraries");
        // Failures in loading native libraries are only printed, so class loading and the buffer
        // setup below still go ahead.
        try {
            BDSSDKLoader.b();
        } catch (Throwable w) {
            w.printStackTrace();
        }
        RingBuffer buffer = new RingBuffer();
        buffer.limit = 0L;
        // 983040 bytes hold 20.48 s of audio at 48000 bytes per second, which is the 24000 Hz,
        // 16-bit rate implied by the 1536-byte chunk size.
        buffer.data = new byte[983040];
        refBuffer = buffer;
        refReader = new BufferStream(refBuffer);
    }

    /**
     * 重置playpos参考数据
     */
    public static void reset() {
        // Clears the contents and sets the write limit and read position to 0, so the next
        // remaining-length check sees an empty buffer.
        Arrays.fill(refBuffer.data, (byte) 0);
        refBuffer.limit = 0;
        refReader.position = 0;
        PlayCache.playPos = 0;
        LogUtil.b("BD>PlayCache", "reset source: aec_init");
    }

    public final void resample(int sample, byte[] source, byte[] out) {
        if (16000 != sample) {
            LogUtil.g("BD>PlayCache", CommonUtils.concatIntString(sample, "resample sample: "));
            // The output size follows the out array, so the scratch buffer is reallocated only
            // when that length changes; without a resampler, out is left untouched.
            int remaining = out.length;
            if (resampler != null) {
                if (resampleBuffer == null || resampleBuffer.length != remaining) {
                    resampleBuffer = new byte[remaining];
                }
                Arrays.fill(resampleBuffer, (byte) 0);
                resampler.resample(source, resampleBuffer);
                System.arraycopy(resampleBuffer, 0, out, 0, resampleBuffer.length);
            }
        }
    }
}
