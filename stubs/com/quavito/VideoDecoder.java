// Stand-in for the WebRTC engine's VideoDecoder (the engine stand-in does not decode: remote video
// arrives as raw frames, see PeerConnection). VideoDecoderCallback is the fork's decoder callback.
package com.quavito;

import java.nio.ByteBuffer;

public interface VideoDecoder {
    interface Callback {
        void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp);
    }

    interface VideoDecoderCallback {
        void onDecoderOpened(int a, int b);

        void onSEIRecv(ByteBuffer data, String codecType, long presentationTimestampMs);

        void onFirstFrameDecoded(int a, long timestampMs);
    }
}
