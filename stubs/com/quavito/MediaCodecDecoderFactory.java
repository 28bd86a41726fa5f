// Stand-in for the WebRTC engine's MediaCodecVideoDecoderFactory: lists the device's video
// decoders that pass the filter. The engine stand-in decodes nothing, so it makes no decoder.
package com.quavito;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaCodecDecoderFactory implements VideoDecoderFactory {
    private final EglBase.Context sharedContext;
    private final Predicate<MediaCodecInfo> codecAllowedPredicate;

    public MediaCodecDecoderFactory(EglBase.Context sharedContext, Predicate<MediaCodecInfo> codecAllowedPredicate) {
        this.sharedContext = sharedContext;
        this.codecAllowedPredicate = codecAllowedPredicate;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        List<VideoCodecInfo> codecs = new ArrayList<>();
        for (VideoCodecMimeType type : VideoCodecMimeType.values()) {
            String mime = type == VideoCodecMimeType.H264 ? "video/avc" : type == VideoCodecMimeType.H265 ? "video/hevc"
                    : type == VideoCodecMimeType.VP8 ? "video/x-vnd.on2.vp8" : "video/x-vnd.on2.vp9";
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder() && supports(info, mime)
                        && (codecAllowedPredicate == null || codecAllowedPredicate.test(info))) {
                    // Every entry gets empty parameters here; WebRTC's factory gives H.264
                    // profile-level-id and packetization-mode and may add a high-profile entry
                    // too.
                    codecs.add(new VideoCodecInfo(type.name(), new HashMap<>()));
                    break;
                }
            }
        }
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }
}
