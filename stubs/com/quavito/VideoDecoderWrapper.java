// Stand-in for the WebRTC engine's VideoDecoderWrapper: a() hands a decoded frame to the native
// decoder behind the handle. There is no native decoder in this runtime, so nothing takes it.
package com.quavito;

public class VideoDecoderWrapper {
    public static void a(long nativeDecoder, VideoFrame frame, Integer decodeTimeMs, Integer qp) {
    }
}
