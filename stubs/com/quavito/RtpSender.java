// Stand-in for the WebRTC engine's RtpSender (scrambled names: sep = getParameters,
// ke(RtpParameters) = setParameters, mer = track, sum = id, ke(track, own) = setTrack).
package com.quavito;

import com.baidu.rtc.base.util.CommonUtils;

public class RtpSender {
    private final String id;
    private volatile MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();
    final long ssrc = Sdp.randomSsrc();

    RtpSender(MediaStreamTrack track) {
        this.id = track != null ? track.id : CommonUtils.randomAlphanumeric(8);
        this.track = track;
        RtpParameters.Encoding encoding = new RtpParameters.Encoding();
        encoding.come = ssrc;
        parameters.sep.add(encoding);
    }

    public synchronized RtpParameters sep() {
        return parameters;
    }

    public synchronized boolean ke(RtpParameters parameters) {
        // Stored as is and always accepted; WebRTC's setParameters goes through the native sender
        // and can return false.
        this.parameters = parameters;
        return true;
    }

    public MediaStreamTrack mer() {
        return track;
    }

    public String sum() {
        return id;
    }

    public boolean ke(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }
}
