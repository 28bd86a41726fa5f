// Stand-in for the WebRTC engine's RefCounted.
package com.quavito;

public interface RefCounted {
    void retain();

    void release();
}
