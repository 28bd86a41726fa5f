// Stand-in for the WebRTC engine's YuvConverter. a() is the release callback of a converted
// buffer; buffers here are Java heap buffers, so there is no native memory to free.
package com.quavito;

import java.nio.ByteBuffer;

public class YuvConverter {
    public static void a(ByteBuffer buffer) {
    }
}
