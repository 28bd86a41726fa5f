// Stand-in for the WebRTC engine's VideoSink.
package com.quavito;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
