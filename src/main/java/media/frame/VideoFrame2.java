/*
 * Video frame that adds pixel planes, a float matrix, dimensions, stride, rotation, its own
 * timestamp and a logger to the shared frame fields.
 */
package media.frame;

import app.log.AndroidLogger;

/**
 * 视频帧数据对象
 */
public final class VideoFrame2 extends MediaFrame {
    public byte[] planes;

    public float[] matrix;
    public int width;
    public int height;
    public int stride;

    public int rotation;

    public long timestamp;

    public AndroidLogger logger;

    @Override
    public final String toString() {
        return "VFrame";
    }
}
