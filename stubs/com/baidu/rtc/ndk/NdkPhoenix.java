// Stand-in for the RTC SDK's native SDP helper ("phoenix"). It parses the local offers the engine
// stand-in writes into the stream info JSON the join request is built from, and builds ("mocks")
// the descriptions the signalling server does not send: the publisher's remote answer, the
// subscriber's remote offer and local answer, from the connection info the server gives
// (address, ICE ufrag, DTLS setup and fingerprint) and the stream SSRCs.
//
// Parse output (one entry per kind, first section of the kind; kinds audio, video, data):
//   {"<k>_mid", "<k>_ssrc", "<k>_pt", "<k>_hash" (fingerprint), "<k>_algo" (fingerprint hash),
//    "<k>_dtlsRole" (setup), "<k>_iceUfrag", "<k>_icePwd", "audio_ext"/"video_ext": [{id, url}]}
// Mock subscriber offer: for i = 0.. one audio section (SSRC audio[i], its RTX SSRC if given)
// and one video section (SSRC video[i]), all sendonly, the data section after the first pair;
// mids "0", "1", ... in that order. Simulcast layers are not written.
package com.baidu.rtc.ndk;

import android.util.Log;

import com.quavito.Sdp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class NdkPhoenix {
    public interface NativeCallback {
        void onMessage(String message);
    }

    private static volatile boolean nativeLogging;

    private NativeCallback callback;
    private Object encryptMode;
    private String deviceInfo;
    private List<Sdp.Section> publisherOffer;
    private List<Sdp.Section> subscriberOffer;
    private List<Sdp.Section> mockOffer;

    public static void enableNativeLogging(boolean enable) {
        nativeLogging = enable;
    }

    /** Uploads the native log directory. No run reaches an outside host: it is left in place. */
    public static void postNativeLogging(String appId, String roomName, String roomId, String logDirectory) {
        if (nativeLogging) {
            Log.i("NdkPhoenix", "log upload of " + logDirectory + " for " + appId + "/" + roomName + "/" + roomId
                    + " skipped (no upload host)");
        }
    }

    public void setCallback(NativeCallback callback) {
        this.callback = callback;
    }

    public void init(Object encryptMode, String deviceInfo) {
        this.encryptMode = encryptMode;
        this.deviceInfo = deviceInfo;
    }

    public void destroy() {
        callback = null;
        publisherOffer = subscriberOffer = mockOffer = null;
    }

    public String parsePublisherOfferSdp(String sdp, int fallSource, int fromSource) {
        publisherOffer = Sdp.parse(sdp);
        return describe("parsePublisherOfferSdp", publisherOffer);
    }

    public String parseSubscriberOfferAnswerSdp(String sdp, int fallSource, int fromSource) {
        subscriberOffer = Sdp.parse(sdp);
        return describe("parseSubscriberOfferAnswerSdp", subscriberOffer);
    }

    public String mockPublisherAnswerSdp(String serverIp, int serverPort, String iceUfrag, String candidateType,
                                         String setup, String fingerprint, boolean hasAudio, boolean hasVideo,
                                         boolean simulcast) {
        List<Sdp.Section> offer = publisherOffer != null ? publisherOffer : defaultSections(1, hasAudio, hasVideo);
        List<Sdp.Section> answer = new ArrayList<>();
        for (Sdp.Section o : offer) {
            Sdp.Section s = copy(o);
            if (!"application".equals(o.kind)) {
                boolean on = "audio".equals(o.kind) ? hasAudio : hasVideo;
                s.direction = on && o.sends() ? "recvonly" : "inactive";
            }
            answer.add(server(s, serverIp, serverPort, iceUfrag, "", candidateType, setup, fingerprint));
        }
        return write("mockPublisherAnswerSdp", answer);
    }

    public String mockSubscriberOfferSdp(String serverIp, int serverPort, String iceUfrag, String candidateType,
                                         String setup, String fingerprint, int[] videoSsrcs, int[] audioSsrcs,
                                         int[] audioRtxSsrcs) {
        // The caller hands null for an empty list (CommonUtils.toIntArray).
        videoSsrcs = videoSsrcs == null ? new int[0] : videoSsrcs;
        audioSsrcs = audioSsrcs == null ? new int[0] : audioSsrcs;
        audioRtxSsrcs = audioRtxSsrcs == null ? new int[0] : audioRtxSsrcs;
        List<Sdp.Section> offer = new ArrayList<>();
        int mid = 0;
        for (int i = 0; i < Math.max(audioSsrcs.length, videoSsrcs.length); i++) {
            if (i < audioSsrcs.length) {
                Sdp.Section s = Sdp.media("audio", String.valueOf(mid++));
                s.ssrcs.add(audioSsrcs[i] & 0xFFFFFFFFL);
                if (i < audioRtxSsrcs.length) {
                    s.ssrcs.add(audioRtxSsrcs[i] & 0xFFFFFFFFL);
                }
                offer.add(s);
            }
            if (i < videoSsrcs.length) {
                Sdp.Section s = Sdp.media("video", String.valueOf(mid++));
                s.ssrcs.add(videoSsrcs[i] & 0xFFFFFFFFL);
                offer.add(s);
            }
            if (i == 0) {
                offer.add(Sdp.media("application", String.valueOf(mid++)));
            }
        }
        for (Sdp.Section s : offer) {
            s.direction = "application".equals(s.kind) ? s.direction : "sendonly";
            server(s, serverIp, serverPort, iceUfrag, "", candidateType, setup, fingerprint);
        }
        mockOffer = offer;
        return write("mockSubscriberOfferSdp", offer);
    }

    public String mockSubscriberAnswerSdp(String serverIp, int serverPort, String iceUfrag, String icePwd,
                                          String setup, String fingerprint, int mediaCount, boolean hasAudio,
                                          boolean hasVideo, boolean simulcast) {
        List<Sdp.Section> offer = mockOffer != null ? mockOffer : defaultSections(mediaCount, true, true);
        List<Sdp.Section> answer = new ArrayList<>();
        int audio = 0;
        int video = 0;
        for (Sdp.Section o : offer) {
            Sdp.Section s = copy(o);
            if ("audio".equals(o.kind)) {
                s.direction = hasAudio && audio++ < mediaCount ? "recvonly" : "inactive";
            } else if ("video".equals(o.kind)) {
                s.direction = hasVideo && video++ < mediaCount ? "recvonly" : "inactive";
            }
            s.ssrcs.clear();
            answer.add(server(s, null, 0, iceUfrag, icePwd, null, setup, fingerprint));
        }
        return write("mockSubscriberAnswerSdp", answer);
    }

    private List<Sdp.Section> defaultSections(int count, boolean audio, boolean video) {
        List<Sdp.Section> sections = new ArrayList<>();
        int mid = 0;
        for (int i = 0; i < Math.max(count, 1); i++) {
            if (audio) {
                sections.add(Sdp.media("audio", String.valueOf(mid++)));
            }
            if (video) {
                sections.add(Sdp.media("video", String.valueOf(mid++)));
            }
            if (i == 0) {
                sections.add(Sdp.media("application", String.valueOf(mid++)));
            }
        }
        return sections;
    }

    private static Sdp.Section copy(Sdp.Section o) {
        Sdp.Section s = Sdp.media(o.kind, o.mid);
        s.direction = o.direction;
        s.pt = o.pt;
        s.codec = o.codec;
        s.clockRate = o.clockRate;
        s.ssrcs.addAll(o.ssrcs);
        return s;
    }

    private static Sdp.Section server(Sdp.Section s, String ip, int port, String ufrag, String pwd, String candidateType,
                                      String setup, String fingerprint) {
        s.candidateIp = ip;
        s.candidatePort = port;
        s.candidateType = candidateType == null || candidateType.isEmpty() ? "host" : candidateType;
        s.ufrag = ufrag;
        s.pwd = pwd == null ? "" : pwd;
        s.setup = setup;
        String[] parts = fingerprint == null ? new String[]{""} : fingerprint.trim().split(" ");
        s.fingerprintAlgo = parts.length > 1 ? parts[0] : "sha-256";
        s.fingerprint = parts[parts.length - 1];
        return s;
    }

    private String write(String what, List<Sdp.Section> sections) {
        notify(what + ": " + sections.size() + " sections");
        return Sdp.write(sections);
    }

    private String describe(String what, List<Sdp.Section> sections) {
        JSONObject info = new JSONObject();
        try {
            for (Sdp.Section s : sections) {
                String k = "application".equals(s.kind) ? "data" : s.kind;
                if (info.has(k + "_mid")) {
                    continue;
                }
                info.put(k + "_mid", s.mid);
                info.put(k + "_ssrc", s.ssrcs.isEmpty() ? 0 : s.ssrcs.get(0));
                if (s.pt >= 0) {
                    info.put(k + "_pt", s.pt);
                }
                info.put(k + "_hash", s.fingerprint);
                info.put(k + "_algo", s.fingerprintAlgo);
                info.put(k + "_dtlsRole", s.setup);
                info.put(k + "_iceUfrag", s.ufrag);
                info.put(k + "_icePwd", s.pwd);
                if (!s.extmaps.isEmpty()) {
                    JSONArray ext = new JSONArray();
                    for (String[] e : s.extmaps) {
                        ext.put(new JSONObject().put("id", Integer.parseInt(e[0])).put("url", e[1]));
                    }
                    info.put(k + "_ext", ext);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        notify(what + ": " + sections.size() + " sections");
        return info.toString();
    }

    private void notify(String message) {
        NativeCallback c = callback;
        if (c != null && nativeLogging) {
            c.onMessage(message);
        }
    }
}
