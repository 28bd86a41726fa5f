// Stand-in for the WebRTC engine's VideoEncoderFactory (the engine stand-in sends no video).
package com.quavito;

public interface VideoEncoderFactory {
    default VideoEncoder createEncoder(VideoCodecInfo info) {
        return null;
    }

    default VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
