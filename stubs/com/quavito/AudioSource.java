// Stand-in for the WebRTC engine's AudioSource: the constraints it was made with (no capture here).
package com.quavito;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
