package com.baidu.rtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rewrites session descriptions before they are applied: preferred codecs first on their m= lines
 * and the Opus format parameters (stereo, CBR, bitrates); and sums a description up for the logs.
 */
public class SdpUtils {

    /** Opus settings written into the opus a=fmtp line. Bitrates in kbps, playback rate in Hz. */
    public static class SdpOptions {
        public boolean cbr;
        public int bitrate;
        public boolean stereo;
        public int maxBitrate = 48000;
        public boolean highRate;
    }

    /**
     * codecs: comma-separated codec names (e.g. "H264,opus") whose payload types move to the front
     * of their m= lines. Lines end with CRLF as the engine writes them.
     */
    public static String mungeSdp(String codecs, String sdp, SdpOptions options) {
        String[] lines = sdp.split("\r\n");
        List<String> preferred = codecs == null || codecs.isEmpty()
                ? new ArrayList<String>() : Arrays.asList(codecs.toLowerCase().split(","));
        String opusPt = null;
        for (String line : lines) {
            if (line.startsWith("a=rtpmap:") && line.toLowerCase().contains(" opus/")) {
                opusPt = line.substring("a=rtpmap:".length(), line.indexOf(' '));
            }
        }
        StringBuilder out = new StringBuilder();
        boolean opusFmtp = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("m=") && !preferred.isEmpty()) {
                line = preferCodecs(line, lines, preferred);
            } else if (opusPt != null && line.startsWith("a=fmtp:" + opusPt + " ")) {
                line = line + opusParams(options);
                opusFmtp = true;
            }
            out.append(line).append("\r\n");
            if (opusPt != null && !opusFmtp && line.startsWith("a=rtpmap:" + opusPt + " ")) {
                // No fmtp line of its own yet: one goes right after the rtpmap.
                boolean next = false;
                for (int j = i + 1; j < lines.length && !lines[j].startsWith("m="); j++) {
                    next |= lines[j].startsWith("a=fmtp:" + opusPt + " ");
                }
                if (!next) {
                    out.append("a=fmtp:").append(opusPt).append(" minptime=10")
                            .append(opusParams(options)).append("\r\n");
                    opusFmtp = true;
                }
            }
        }
        return out.toString();
    }

    private static String opusParams(SdpOptions options) {
        StringBuilder sb = new StringBuilder();
        if (options.stereo) {
            sb.append(";stereo=1;sprop-stereo=1");
        }
        if (options.cbr) {
            sb.append(";cbr=1");
        }
        if (options.bitrate > 0) {
            sb.append(";maxaveragebitrate=").append(options.bitrate * 1000);
        }
        if (options.maxBitrate > 0) {
            sb.append(";maxplaybackrate=").append(options.maxBitrate);
        }
        if (options.highRate) {
            sb.append(";sprop-maxcapturerate=48000");
        }
        return sb.toString();
    }

    /** "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with 98 = H264 and H264 preferred gives "... 98 96 97". */
    private static String preferCodecs(String mLine, String[] lines, List<String> preferred) {
        String[] parts = mLine.split(" ");
        if (parts.length <= 3) {
            return mLine;
        }
        List<String> first = new ArrayList<>();
        List<String> rest = new ArrayList<>(Arrays.asList(parts).subList(3, parts.length));
        for (String codec : preferred) {
            for (String line : lines) {
                if (line.startsWith("a=rtpmap:") && line.toLowerCase().contains(" " + codec.trim() + "/")) {
                    String pt = line.substring("a=rtpmap:".length(), line.indexOf(' '));
                    if (rest.remove(pt)) {
                        first.add(pt);
                    }
                }
            }
        }
        first.addAll(rest);
        return parts[0] + " " + parts[1] + " " + parts[2] + " " + String.join(" ", first);
    }

    /** One line per m= section: kind, mid and direction, e.g. "audio/0/recvonly video/1/recvonly". */
    public static String describeSdp(String sdp) {
        StringBuilder sb = new StringBuilder();
        String kind = null;
        String mid = "";
        String direction = "sendrecv";
        for (String line : (sdp + "\r\nm=").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (kind != null) {
                    sb.append(sb.length() > 0 ? " " : "").append(kind).append('/').append(mid).append('/').append(direction);
                }
                kind = line.length() > 2 ? line.substring(2).split(" ")[0] : null;
                mid = "";
                direction = "sendrecv";
            } else if (line.startsWith("a=mid:")) {
                mid = line.substring(6);
            } else if (line.equals("a=sendonly") || line.equals("a=recvonly") || line.equals("a=inactive")
                    || line.equals("a=sendrecv")) {
                direction = line.substring(2);
            }
        }
        return sb.toString();
    }
}
