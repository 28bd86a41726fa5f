// Stand-in for the WebRTC engine's AudioTrack (scrambled name: ke = setVolume).
package com.quavito;

public class AudioTrack extends MediaStreamTrack {
    volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, "audio");
    }

    public void ke(double volume) {
        this.volume = volume;
    }

    public void setVolume(double volume) {
        ke(volume);
    }
}
