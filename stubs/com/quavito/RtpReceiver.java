// Stand-in for the WebRTC engine's RtpReceiver (scrambled names: me = getParameters,
// when = track, ke = SetObserver). The track is the remote track the media link feeds.
package com.quavito;

public class RtpReceiver {
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType kind);
    }

    private final MediaStreamTrack track;
    final RtpParameters parameters = new RtpParameters();
    private volatile Observer observer;
    private boolean packetSeen;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public RtpParameters me() {
        return parameters;
    }

    public MediaStreamTrack when() {
        return track;
    }

    public void ke(Observer observer) {
        this.observer = observer;
    }

    void onPacket(MediaStreamTrack.MediaType kind) {
        Observer o = observer;
        synchronized (this) {
            if (packetSeen || o == null) {
                return;
            }
            packetSeen = true;
        }
        o.onFirstPacketReceived(kind);
    }
}
