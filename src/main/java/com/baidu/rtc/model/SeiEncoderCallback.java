/*
 * Queues caller-supplied SEI payloads and writes them, one per call, as H.264 or H.265 SEI NAL
 * units into the encoder's output buffer from onEncodePacket; each message is repeated for its
 * count of packets. The static extract methods do the reverse, pulling the payload after the
 * 16-byte UUID out of a received SEI NAL. Separately, sinks registered through onEncodedCallback
 * receive externally encoded images via sendEncodedImage, routed by track id and sinkMode.
 * seiQueue and sinks are shared between these paths, and queue changes happen inside
 * synchronized(this).
 */
package com.baidu.rtc.model;

import android.text.TextUtils;

import com.quavito.EncodedImage;
import com.quavito.Logging;
import com.quavito.VideoCodecMimeType;
import com.quavito.VideoEncodedCallback;
import com.quavito.VideoEncodedSink;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SeiEncoderCallback implements VideoEncodedCallback {

    public static class SeiMessage {
        public byte[] payload;
        /**
         * Remaining number of packets this payload is still to be written into; decremented by
         * onEncodePacket.
         */
        public int count;
        public long timestampMs;
    }

    private static final String LOG_TAG = "brtc_peerConnection";
    private static final int sepCode = 0x27;
    private static final int endCode = 0x28;

    /**
     * FIFO of pending messages; only the head is consumed, so a message repeats until its count
     * runs out before the next one starts.
     */
    private ArrayList<SeiMessage> seiQueue;
    private ConcurrentHashMap<String, VideoEncodedSink> sinks;
    /**
     * Routing switch for sendEncodedImage: above 1 selects a sink by numeric track id, otherwise
     * only the single-sink default path can deliver.
     */
    private int sinkMode;

    public SeiEncoderCallback() {
        seiQueue = new ArrayList<>();
        sinks = new ConcurrentHashMap<>();
        sinkMode = 0;
    }

    /**
     * A zero count is ignored, but a negative count is queued and then dropped by onEncodePacket
     * without ever being written.
     */
    public void addSei(byte[] content, int count) {
        if (null == content || count == 0) {
            return;
        }
        // The cap keeps the size field within the writers' fixed slack: at 1200 bytes the size
        // takes four 0xff bytes plus one final byte, exactly the five spare bytes in their data
        // arrays.
        if (content.length > 1200) {
            Logging.d(LOG_TAG, "addSei message too long!");
            return;
        }
        SeiMessage message = new SeiMessage();
        message.payload = content;
        message.count = count;
        message.timestampMs = System.currentTimeMillis();
        synchronized (this) {
            seiQueue.add(message);
        }
    }

    /**
     * Images are dropped silently when no sink matches the track id and sinkMode combination.
     */
    public void sendEncodedImage(Constants.RtcEncodedImage img) {
        if (sinks.size() == 0) {
            Logging.d(LOG_TAG, "sendExternalEncodedImage sink is empty!");
            return;
        }
        // A negative track id with exactly one sink and sinkMode 0 or 1 goes to that sink; every
        // other case falls to the sinkMode check below, which delivers nothing when sinkMode is 1
        // or less.
        if (img.trackId < 0 && sinks.size() == 1 && sinkMode <= 1) {
            VideoEncodedSink sink = null;
            String defaultKey = null;
            for (String key : sinks.keySet()) {
                if (!TextUtils.isEmpty(key)) {
                    defaultKey = key;
                    sink = sinks.get(defaultKey);
                    break;
                }
            }
            if (sink != null) {
                sink.onEncodedImage(toEncodedImage(img));
            }
        } else {
            try {
                // Every key is parsed as an integer, so a non-numeric key throws
                // NumberFormatException, which is caught below and the image is dropped.
                if (sinkMode > 1) {
                    VideoEncodedSink sink = null;
                    for (String key : sinks.keySet()) {
                        if (Integer.parseInt(key) == img.trackId) {
                            sink = sinks.get(key);
                            break;
                        }
                    }
                    if (sink != null) {
                        sink.onEncodedImage(toEncodedImage(img));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setSinkMode(int mode) {
        this.sinkMode = mode;
    }

    /**
     * Drops pending SEI and all sinks, so sendEncodedImage delivers nothing until
     * onEncodedCallback registers a sink again.
     */
    public void clear() {
        synchronized (this) {
            seiQueue.clear();
            sinks.clear();
        }
        Logging.d(LOG_TAG, "RtcVideoEncoderCallback sink clear!");
    }

    /**
     * Writes start code, H.265 prefix-SEI header, payload type 5 (user data unregistered), size,
     * UUID, payload and stop bit, and returns the byte count with the buffer's limit set to it.
     * The buffer must hold data.length bytes or put throws BufferOverflowException.
     */
    private int writeH265Sei(SeiMessage message, ByteBuffer buffer) {
        if (null == message || message.count < 0) {
            return -1;
        }
        buffer.position(0);
        buffer.limit(buffer.capacity());

        // 29 covers start code (4), header and type (3), up to five size bytes, UUID (16) and the
        // stop bit (1); unused size slack sits past the returned limit.
        byte[] data = new byte[29 + message.payload.length];
        int pos = 0;
        // start code
        data[pos ++] = 0;
        data[pos ++] = 0;
        data[pos ++] = 0;
        data[pos ++] = 1;
        // NAL header and SEI payload type
        data[pos ++] = 78;
        data[pos ++] = 1;
        data[pos ++] = 5;
        // payload size, extended with 0xff bytes
        int length = 0;
        int totalLength = message.payload.length + 16;
        // The size is UUID plus payload, written as 0xff bytes of 255 each and a final byte under
        // 255. For a 300-byte payload: 0 <= 61 writes one 0xff, then 255 > 61 stops, and the final
        // byte is 316 - 255 = 61.
        for ( ; length <= message.payload.length - 0xef; pos ++) {
            data[pos] = -1;
            length += 0xff;
        }
        data[pos ++] = (byte) (totalLength - length);
        // 16-byte UUID
        data[pos ++] = (byte) 0x9d;
        data[pos ++] = (byte) 0xa7;
        data[pos ++] = (byte) 0xa7;
        data[pos ++] = (byte) 0xa7;
        data[pos ++] = (byte) 0xf8;
        data[pos ++] = (byte) 0xe6;
        data[pos ++] = (byte) 0x34;
        data[pos ++] = (byte) 0xd8;
        data[pos ++] = (byte) 0x12;
        data[pos ++] = (byte) 0xeb;
        data[pos ++] = (byte) 0x88;
        data[pos ++] = (byte) 0xe4;
        data[pos ++] = (byte) 0x3c;
        data[pos ++] = (byte) 0x35;
        data[pos ++] = (byte) 0x51;
        data[pos ++] = (byte) 0xc7;
        for (int index = 0; index < message.payload.length; index ++, pos ++) {
            data[pos] = message.payload[index];
        }
        // trailing bits
        data[pos ++] = (byte) 0x80;
        buffer.put(data);
        // The whole array, slack included, was copied, so the limit trims the buffer to the bytes
        // actually encoded.
        buffer.limit(pos);
        buffer.position(0);
        return pos;
    }

    private EncodedImage toEncodedImage(Constants.RtcEncodedImage img) {
        EncodedImage.me builder = EncodedImage.ke();
        builder.up(img.captureTimeNs);
        builder.me(img.encodedWidth);
        builder.ke(img.encodedHeight);
        builder.up(0);
        EncodedImage.FrameType frameType;
        // Any frame type other than VideoFrameKey becomes VideoFrameDelta.
        if (img.frameType == Constants.RtcEncodedImage.FrameType.VideoFrameKey) {
            frameType = EncodedImage.FrameType.VideoFrameKey;
        } else {
            frameType = EncodedImage.FrameType.VideoFrameDelta;
        }
        builder.ke(img.buffer, null);
        builder.ke(frameType);
        return builder.ke();
    }

    /**
     * Same layout as writeH265Sei, except that the header is the one-byte H.264 SEI NAL type 6
     * plus payload type 5, hence 28 instead of 29.
     */
    private int writeH264Sei(SeiMessage message, ByteBuffer buffer) {
        if (null == message || message.count < 0) {
            return -1;
        }
        buffer.position(0);
        buffer.limit(buffer.capacity());

        byte[] data = new byte[28 + message.payload.length];
        int pos = 0;
        // start code
        data[pos ++] = 0;
        data[pos ++] = 0;
        data[pos ++] = 0;
        data[pos ++] = 1;
        // NAL header and SEI payload type
        data[pos ++] = 6;
        data[pos ++] = 5;
        // payload size, extended with 0xff bytes
        int length = 0;
        int totalLength = message.payload.length + 16;
        for ( ; length <= message.payload.length - 0xef; pos ++) {
            data[pos] = -1;
            length += 0xff;
        }
        data[pos ++] = (byte) (totalLength - length);
        // 16-byte UUID
        data[pos ++] = (byte) 0x9d;
        data[pos ++] = (byte) 0xa7;
        data[pos ++] = (byte) 0xa7;
        data[pos ++] = (byte) 0xa7;
        data[pos ++] = (byte) 0xf8;
        data[pos ++] = (byte) 0xe6;
        data[pos ++] = (byte) 0x34;
        data[pos ++] = (byte) 0xd8;
        data[pos ++] = (byte) 0x12;
        data[pos ++] = (byte) 0xeb;
        data[pos ++] = (byte) 0x88;
        data[pos ++] = (byte) 0xe4;
        data[pos ++] = (byte) 0x3c;
        data[pos ++] = (byte) 0x35;
        data[pos ++] = (byte) 0x51;
        data[pos ++] = (byte) 0xc7;
        for (int index = 0; index < message.payload.length; index ++, pos ++) {
            data[pos] = message.payload[index];
        }
        // trailing bits
        data[pos ++] = (byte) 0x80;
        buffer.put(data);
        buffer.limit(pos);
        buffer.position(0);
        return pos;
    }

    /**
     * Expects the array to start at the NAL header, without the start code the writers emit.
     * Returns the payload behind the UUID, the input array itself when it is not an SEI NAL, or
     * null when it is too short or malformed.
     */
    public static byte[] extractH265Sei(byte[] array) {
        if (array.length < 3) {
            return null;
        }
        boolean seiTag = (array[0] == 78 && array[1] == 1 && array[2] == 5);
        // A type byte of 80 with the same following bytes is also accepted and parsed identically.
        boolean aes = (array[0] == 80 && array[1] == 1 && array[2] == 5);
        if (!seiTag && !aes) {
            return array;
        }
        int i = 3;
        int length = 0;
        // Rebuilds the size field. For writer output with a 100-byte payload, array[3] is 116, so
        // length is 116 and the payload is copied from index 20.
        while (i < array.length && array[i] == -1) {
            length += 0xff;
            i ++;
        }
        if (i >= array.length) {
            return null;
        }
        length += (0x000000ff & array[i ++]);
        // A size under 17 cannot hold the UUID plus at least one payload byte.
        if (length < 17) {
            return null;
        }
        if (i + length > array.length) {
            Logging.d(LOG_TAG, "printSEI, length invalid:" + length + ",i:" + i);
            return null;
        }

        // skip the 16-byte UUID
        byte[] str = new byte[length - 16];
        // The trailing 0x80 stop bit is excluded because the size counts only UUID and payload.
        System.arraycopy(array, i + 16, str, 0, str.length);
        Logging.d(LOG_TAG, "printSEI, str:" + new String(str, StandardCharsets.UTF_8));
        return str;
    }

    /**
     * Reads the buffer's whole backing array from index 0, ignoring position and limit, and
     * requires the buffer to have an accessible array.
     */
    public static byte[] extractSei(String codeType, ByteBuffer buffer) {
        if (!codeType.equals(VideoCodecMimeType.H265.name())
                && !codeType.equals(VideoCodecMimeType.H264.name())) {
            return null;
        }

        byte[] array = buffer.array();
        if (TextUtils.equals(codeType, VideoCodecMimeType.H264.name())) {
            return extractH264Sei(array);
        } else if (TextUtils.equals(codeType, VideoCodecMimeType.H265.name())) {
            return extractH265Sei(array);
        }
        return array;
    }

    public static byte[] extractH264Sei(byte[] array) {
        if (array.length < 3) {
            return null;
        }
        // Only the two-byte prefix is matched here, yet the length check above still rejects
        // arrays shorter than 3.
        boolean seiTag = array[0] == 6 && array[1] == 5;
        if (!seiTag) {
            return array;
        }
        int i = 2;
        int length = 0;
        while (i < array.length && array[i] == -1) {
            length += 0xff;
            i ++;
        }
        if (i >= array.length) {
            return null;
        }
        length += (0x000000ff & array[i ++]);
        if (length < 17) {
            return null;
        }
        if (i + length > array.length) {
            Logging.d(LOG_TAG, "printSEI, length invalid:" + length + ",i:" + i);
            return null;
        }

        // skip the 16-byte UUID
        byte[] str = new byte[length - 16];
        System.arraycopy(array, i + 16, str, 0, str.length);
        Logging.d(LOG_TAG, "printSEI, str:" + new String(str, StandardCharsets.UTF_8));
        return str;
    }

    /**
     * Returns -1 for an empty or unsupported codec, 0 when nothing is queued or the head message
     * was already used up, otherwise the SEI byte count written into outputBuffer.
     */
    @Override
    public int onEncodePacket(ByteBuffer outputBuffer, String codeType, int isKeyFrame) {
        outputBuffer.rewind();
        if (TextUtils.isEmpty(codeType)) {
            return -1;
        }
        if (!codeType.equals(VideoCodecMimeType.H265.name())
                && !codeType.equals(VideoCodecMimeType.H264.name())) {
            return -1;
        }
        synchronized (this) {
            if (seiQueue.size() == 0) {
                return 0;
            }
            SeiMessage message = seiQueue.get(0);
            if (message.count <= 0) {
                seiQueue.remove(0);
                return 0;
            }
            // The head is removed as soon as its count reaches zero but is still written this
            // time, so a count of 3 yields SEI in three consecutive packets.
            message.count --;
            if (message.count <= 0) {
                seiQueue.remove(0);
            }
            int length = 0;
            if (codeType.equals(VideoCodecMimeType.H265.name())) {
                length = writeH265Sei(message, outputBuffer);
            } else if (codeType.equals(VideoCodecMimeType.H264.name())) {
                length = writeH264Sei(message, outputBuffer);
            }
            // The key-frame flag only affects logging; SEI is written for every frame type.
            if (isKeyFrame == 1) {
                Logging.d(LOG_TAG, "keyframe add sei, type:" + codeType + " length:" + length + ",count:" + message.count);
            }
            return length;
        }
    }

    /**
     * Registers the sink under its track id, replacing any sink already stored under that id;
     * ConcurrentHashMap throws NullPointerException for a null id or sink.
     */
    @Override
    public void onEncodedCallback(VideoEncodedSink sink, String trackId) {
        synchronized (this) {
            sinks.put(trackId, sink);
        }
        Logging.d(LOG_TAG, "RtcVideoEncoderCallback mid:" + trackId + ", num:" + sinkMode + ",sink:" + sink);
    }
}
