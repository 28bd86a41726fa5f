// Stand-in for the fork's hardware video decoder factory (scrambled name end; ke = set the decoder
// callback). The engine stand-in calls that callback for remote frames (see PeerConnection).
package com.quavito;

public class end implements VideoDecoderFactory {
    final EglBase.Context sharedContext;
    final boolean enabled;
    volatile VideoDecoder.VideoDecoderCallback callback;

    public end(EglBase.Context sharedContext, boolean enabled) {
        this.sharedContext = sharedContext;
        this.enabled = enabled;
    }

    public void ke(VideoDecoder.VideoDecoderCallback callback) {
        this.callback = callback;
    }
}
