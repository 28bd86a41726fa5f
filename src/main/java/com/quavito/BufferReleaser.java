/*
 * Runnable that passes its ByteBuffer to a static routine picked by kind: 0 calls
 * JavaI420Buffer.a, and every other value calls YuvConverter.a.
 */
package com.quavito;

import java.nio.ByteBuffer;

public final class BufferReleaser implements Runnable {
    public final int kind;
    public final ByteBuffer buffer;

    public BufferReleaser(ByteBuffer buffer,int kind) {
        this.kind = kind;
        this.buffer= buffer;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                JavaI420Buffer.a(buffer);
                break;
            default:
                YuvConverter.a(buffer);
                break;
        }
    }
}
