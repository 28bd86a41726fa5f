// Stand-in for the WebRTC engine's VideoDecoderFactory.
package com.quavito;

import java.util.HashMap;

public interface VideoDecoderFactory {
    @Deprecated
    default VideoDecoder createDecoder(String codecType) {
        return createDecoder(new VideoCodecInfo(codecType, new HashMap<>()));
    }

    default VideoDecoder createDecoder(VideoCodecInfo info) {
        return null;
    }

    default VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[0];
    }
}
