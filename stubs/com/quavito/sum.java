// Stand-in for the fork's hardware video encoder factory (scrambled name sum). It keeps what it
// was made with; the engine stand-in sends no video, so it is never asked for an encoder.
package com.quavito;

import java.util.Map;

public class sum implements VideoEncoderFactory {
    final EglBase.Context sharedContext;
    final boolean enableIntelVp8;
    final Map<String, String> params;
    final boolean enabled;
    final VideoEncodedCallback encodedCallback;

    public sum(EglBase.Context sharedContext, boolean enableIntelVp8, Map<String, String> params, boolean enabled,
               VideoEncodedCallback encodedCallback) {
        this.sharedContext = sharedContext;
        this.enableIntelVp8 = enableIntelVp8;
        this.params = params;
        this.enabled = enabled;
        this.encodedCallback = encodedCallback;
    }
}
