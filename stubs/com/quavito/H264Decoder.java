// Stand-in for the fork's native (software) H.264 decoder. No native decoder library exists in
// this runtime, so nativeIsSupported() says so.
package com.quavito;

public class H264Decoder implements VideoDecoder {
    public static boolean nativeIsSupported() {
        return false;
    }
}
