// Stand-in for the WebRTC engine's VideoEncoderWrapper: a() hands an encoded image to the native
// encoder behind the handle. There is no native encoder in this runtime, so nothing takes it.
package com.quavito;

public class VideoEncoderWrapper {
    public static void a(long nativeEncoder, EncodedImage frame, VideoEncoder.ke info) {
    }
}
