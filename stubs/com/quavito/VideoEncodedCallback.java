// Stand-in for the fork's encoder hook: SEI insertion into encoded packets and external sinks.
package com.quavito;

import java.nio.ByteBuffer;

public interface VideoEncodedCallback {
    int onEncodePacket(ByteBuffer outputBuffer, String codecType, int isKeyFrame);

    void onEncodedCallback(VideoEncodedSink sink, String trackId);
}
