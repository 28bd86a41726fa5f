// Stand-in for the WebRTC engine's RtpTransceiver (scrambled names: sep = mid, when = media type,
// sum = sender, end = receiver, ke = setDirection).
package com.quavito;

import com.baidu.rtc.base.util.CommonUtils;
import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this(direction, Collections.<String>emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }
    }

    private final MediaStreamTrack.MediaType type;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    volatile String mid;
    volatile RtpTransceiverDirection direction;
    List<String> streamIds;
    /** What the remote side's section for this mid says it does: true when it sends to us. */
    boolean remoteSends;
    boolean trackFired;
    String videoCodec = "";
    long framesReceived;
    int frameWidth;
    int frameHeight;

    RtpTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack track, RtpTransceiverDirection direction,
                   List<String> streamIds) {
        this.type = type;
        this.sender = new RtpSender(track);
        this.receiver = new RtpReceiver(type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? new AudioTrack("remote_audio_" + CommonUtils.randomAlphanumeric(6))
                : new VideoTrack("remote_video_" + CommonUtils.randomAlphanumeric(6)));
        this.direction = direction;
        this.streamIds = streamIds;
    }

    public String sep() {
        return mid;
    }

    public MediaStreamTrack.MediaType when() {
        return type;
    }

    public RtpSender sum() {
        return sender;
    }

    public RtpReceiver end() {
        return receiver;
    }

    public boolean ke(RtpTransceiverDirection direction) {
        // Always accepted here, whereas WebRTC's setDirection returns false when the native call
        // fails.
        this.direction = direction;
        return true;
    }

    String kind() {
        return type == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video";
    }

    boolean sends() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY;
    }

    boolean receives() {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY;
    }
}
