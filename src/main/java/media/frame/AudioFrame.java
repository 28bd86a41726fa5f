/*
 * Audio frame holding a buffer with its timestamp and size, built either from raw values or from a
 * MediaCodec buffer info.
 */
package media.frame;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * 音频数据帧对象
 */
public final class AudioFrame extends MediaFrame {
    public int sampleRate;
    public int channels;

    public AudioFrame(ByteBuffer byteBuffer, long presentationTimeUs, int size) {
        this.data = byteBuffer;
        this.presentationTimeUs = presentationTimeUs;
        this.size = size;
    }

    /**
     * Also copies offset and flags, which the first constructor leaves at zero; neither
     * constructor sets sampleRate or channels.
     */
    public AudioFrame(ByteBuffer data, MediaCodec.BufferInfo info) {
        this.data = data;
        this.presentationTimeUs = info.presentationTimeUs;
        this.size = info.size;
        this.offset = info.offset;
        this.flags = info.flags;
    }

    @Override
    public final String toString() {
        return "AFrame";
    }
}
