/*
 * Common fields of audio and video frames: payload buffer, microsecond timestamp, size, offset and
 * flags.
 */
package media.frame;

import java.nio.ByteBuffer;

/**
 * 音视频数据帧对象
 */
public abstract class MediaFrame {
    public ByteBuffer data;
    /**
     * 时间戳(微秒)
     */
    public long presentationTimeUs;
    public int size;
    public int offset;
    public int flags;
}
