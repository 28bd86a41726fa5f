// Stand-in for the WebRTC engine's JavaI420Buffer. a() is the release callback of an allocated
// buffer; buffers here are Java heap buffers, so there is no native memory to free.
package com.quavito;

import java.nio.ByteBuffer;

public class JavaI420Buffer {
    public static void a(ByteBuffer buffer) {
    }
}
