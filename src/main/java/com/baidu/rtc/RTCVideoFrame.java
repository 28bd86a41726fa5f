package com.baidu.rtc;

import com.quavito.VideoFrame;

/**
 * A video frame the app hands to the room to send (PeerConnectionClient.sendVideoFrame).
 */
public class RTCVideoFrame extends VideoFrame {
    public RTCVideoFrame(Buffer buffer, int rotation, long timestampNs) {
        super(buffer, rotation, timestampNs);
    }
}
