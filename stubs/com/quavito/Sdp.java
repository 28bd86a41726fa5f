// Stand-in helper (no WebRTC counterpart): reads and writes the SDP text that the WebRTC engine
// stand-in (PeerConnection) and the native SDP helper stand-in (com.baidu.rtc.ndk.NdkPhoenix)
// exchange. Only the lines these stand-ins use are kept: m=, a=mid, direction, a=rtpmap, a=ssrc,
// a=extmap, a=ice-ufrag/pwd, a=fingerprint, a=setup, a=candidate.
package com.quavito;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class Sdp {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One m= section. Session-level ICE and DTLS lines are copied into every section. */
    public static final class Section {
        public String kind;            // audio | video | application
        public String mid;
        public String direction = "sendrecv";
        public int pt = -1;
        public String codec = "";      // e.g. opus, H264
        public int clockRate;
        public final List<Long> ssrcs = new ArrayList<>();
        public final List<String[]> extmaps = new ArrayList<>(); // {id, uri}
        public String ufrag = "";
        public String pwd = "";
        public String fingerprintAlgo = "sha-256";
        public String fingerprint = "";
        public String setup = "actpass";
        public String candidateIp;
        public int candidatePort;
        public String candidateType = "host";
        public String msid;

        public boolean sends() {
            return "sendrecv".equals(direction) || "sendonly".equals(direction);
        }

        public boolean receives() {
            return "sendrecv".equals(direction) || "recvonly".equals(direction);
        }
    }

    private Sdp() {
    }

    public static List<Section> parse(String text) {
        List<Section> sections = new ArrayList<>();
        Section session = new Section();
        Section current = session;
        if (text == null) {
            return sections;
        }
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                current = new Section();
                // Session-level ICE, DTLS and candidate values reach a section only when they come
                // before its m= line, since each section copies them here.
                current.ufrag = session.ufrag;
                current.pwd = session.pwd;
                current.fingerprintAlgo = session.fingerprintAlgo;
                current.fingerprint = session.fingerprint;
                current.setup = session.setup;
                current.candidateIp = session.candidateIp;
                current.candidatePort = session.candidatePort;
                current.candidateType = session.candidateType;
                String[] parts = line.substring(2).split(" ");
                current.kind = parts[0];
                // Only the first payload type after the profile is kept, so rtpmap lines for the
                // section's other payload types are skipped below.
                if (parts.length > 3 && !"application".equals(parts[0])) {
                    current.pt = Integer.parseInt(parts[3]);
                }
                sections.add(current);
            } else if (line.startsWith("a=")) {
                String attr = line.substring(2);
                String value = attr.indexOf(':') >= 0 ? attr.substring(attr.indexOf(':') + 1) : "";
                if (attr.startsWith("mid:")) {
                    current.mid = value;
                } else if (attr.equals("sendrecv") || attr.equals("sendonly") || attr.equals("recvonly")
                        || attr.equals("inactive")) {
                    current.direction = attr;
                } else if (attr.startsWith("rtpmap:")) {
                    String[] parts = value.split("[ /]");
                    if (Integer.parseInt(parts[0]) == current.pt) {
                        current.codec = parts[1];
                        current.clockRate = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
                    }
                } else if (attr.startsWith("ssrc:")) {
                    long ssrc = Long.parseLong(value.split(" ")[0]);
                    if (!current.ssrcs.contains(ssrc)) {
                        current.ssrcs.add(ssrc);
                    }
                } else if (attr.startsWith("extmap:")) {
                    String[] parts = value.split(" ");
                    current.extmaps.add(new String[]{parts[0].split("/")[0], parts[1]});
                } else if (attr.startsWith("ice-ufrag:")) {
                    current.ufrag = value;
                } else if (attr.startsWith("ice-pwd:")) {
                    current.pwd = value;
                } else if (attr.startsWith("fingerprint:")) {
                    String[] parts = value.split(" ");
                    current.fingerprintAlgo = parts[0];
                    current.fingerprint = parts.length > 1 ? parts[1] : "";
                } else if (attr.startsWith("setup:")) {
                    current.setup = value;
                } else if (attr.startsWith("msid:")) {
                    current.msid = value;
                } else if (attr.startsWith("candidate:") && current.candidateIp == null) {
                    // candidate:<foundation> <component> <proto> <priority> <ip> <port> typ <type>
                    String[] parts = value.split(" ");
                    // Only one candidate per section is kept, and one inherited from session level
                    // blocks the section's own; component, protocol and priority are dropped.
                    current.candidateIp = parts[4];
                    current.candidatePort = Integer.parseInt(parts[5]);
                    current.candidateType = parts.length > 7 ? parts[7] : "host";
                }
            }
        }
        return sections;
    }

    public static String write(List<Section> sections) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n").append("o=- ").append(Math.abs(RANDOM.nextLong() % 1000000000000L))
                .append(" 2 IN IP4 127.0.0.1\r\n").append("s=-\r\n").append("t=0 0\r\n");
        sb.append("a=group:BUNDLE");
        for (Section s : sections) {
            sb.append(' ').append(s.mid);
        }
        sb.append("\r\n").append("a=msid-semantic: WMS ARDAMS\r\n");
        for (Section s : sections) {
            boolean data = "application".equals(s.kind);
            sb.append("m=").append(s.kind).append(" 9 ")
                    .append(data ? "UDP/DTLS/SCTP webrtc-datachannel" : "UDP/TLS/RTP/SAVPF " + s.pt).append("\r\n");
            sb.append("c=IN IP4 0.0.0.0\r\n");
            if (s.candidateIp != null) {
                // Every candidate is written with foundation 1, component 1 and one fixed
                // priority, whatever was parsed.
                sb.append("a=candidate:1 1 udp 2130706431 ").append(s.candidateIp).append(' ')
                        .append(s.candidatePort).append(" typ ").append(s.candidateType).append("\r\n");
            }
            sb.append("a=ice-ufrag:").append(s.ufrag).append("\r\n");
            if (!s.pwd.isEmpty()) {
                sb.append("a=ice-pwd:").append(s.pwd).append("\r\n");
            }
            sb.append("a=fingerprint:").append(s.fingerprintAlgo).append(' ').append(s.fingerprint).append("\r\n");
            sb.append("a=setup:").append(s.setup).append("\r\n");
            sb.append("a=mid:").append(s.mid).append("\r\n");
            if (data) {
                sb.append("a=sctp-port:5000\r\n");
                continue;
            }
            for (String[] ext : s.extmaps) {
                sb.append("a=extmap:").append(ext[0]).append(' ').append(ext[1]).append("\r\n");
            }
            sb.append("a=").append(s.direction).append("\r\n");
            if (s.msid != null) {
                sb.append("a=msid:").append(s.msid).append("\r\n");
            }
            sb.append("a=rtcp-mux\r\n");
            // Audio always gets two channels here, and only the one payload type of the section is
            // described.
            sb.append("a=rtpmap:").append(s.pt).append(' ').append(s.codec).append('/').append(s.clockRate)
                    .append("audio".equals(s.kind) ? "/2" : "").append("\r\n");
            if ("H264".equals(s.codec)) {
                sb.append("a=fmtp:").append(s.pt)
                        .append(" level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
            }
            for (Long ssrc : s.ssrcs) {
                sb.append("a=ssrc:").append(ssrc).append(" cname:brtc\r\n");
            }
        }
        return sb.toString();
    }

    /** A section for kind with this engine's one codec per kind. */
    public static Section media(String kind, String mid) {
        Section s = new Section();
        s.kind = kind;
        s.mid = mid;
        if ("audio".equals(kind)) {
            s.pt = 111;
            s.codec = "opus";
            s.clockRate = 48000;
            s.extmaps.add(new String[]{"1", "urn:ietf:params:rtp-hdrext:ssrc-audio-level"});
        } else if ("video".equals(kind)) {
            s.pt = 96;
            s.codec = "H264";
            s.clockRate = 90000;
            s.extmaps.add(new String[]{"4", "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01"});
        }
        if (!"application".equals(kind)) {
            s.extmaps.add(new String[]{"10", "urn:ietf:params:rtp-hdrext:sdes:mid"});
        }
        return s;
    }

    public static String randomFingerprint() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    public static long randomSsrc() {
        // nextInt gives 0 to 2147483645, so the SSRC runs from 1 to 2147483646: never zero and
        // never past the signed int range, though SSRCs may use all 32 unsigned bits.
        return 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
    }
}
