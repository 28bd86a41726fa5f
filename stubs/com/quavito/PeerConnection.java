// Stand-in for the WebRTC engine's PeerConnection (com.quavito = the WebRTC Java API under
// scrambled member names). The native engine cannot run here: this one writes and reads plain SDP
// (see Sdp), needs no ICE gathering or DTLS, and carries data channels and remote video over ONE
// small TCP socket to the media address named in the remote description.
//
// Scrambled names: ke(SdpObserver, SD) = setLocalDescription, me(SdpObserver, SD) =
// setRemoteDescription, me(SdpObserver, MC) = createOffer, ke(SdpObserver, MC) = createAnswer,
// ke(RTCStatsCollectorCallback) / ke(StatsObserver, track) = getStats, ke(String, Init) =
// createDataChannel, ke(track, ids) = addTrack, ke(track|type, init) = addTransceiver,
// ke(String) = signalling URL, ke() = close, up() = dispose, me(boolean) = mute audio,
// mer() = remote description, sep() = local description, the() = signaling state,
// come() = transceivers, has() = senders, sum() = receivers.
//
// ==== Media link wire format (the RTC server stand-in speaks this) ====
// Media address: the <ip> <port> of the first "a=candidate:<f> <c> <proto> <prio> <ip> <port> typ
// <type>" line of the remote description; if it has none, the address attached with
// SessionDescription.ke(host, port), else RTCConfiguration ain:fall. The link opens (TCP, 3 s
// connect timeout) once the local AND the remote description are set.
// Every frame, both directions:  u8 type | u32 body length (big-endian) | body
//   1 HELLO  client -> server: UTF-8 "<remote ice-ufrag>:<local ice-ufrag>" (STUN username style:
//            the server's ufrag from the remote description, then this connection's own).
//            server -> client: any body, before any other frame. Means "the address answers":
//            ICE goes CONNECTED and every data channel OPEN. No answer within 5 s: ICE FAILED.
//   2 DATA   both directions: u16 label length | label UTF-8 | u8 binary (0/1) | message bytes.
//            One data channel = one label. A label the client has not created opens a channel
//            of that label on the client (Observer.onDataChannel) before the message is given.
//   3 VIDEO  server -> client: u16 mid length | mid UTF-8 | u64 capture time ns | u32 width |
//            u32 height | u32 SEI length | SEI bytes | pixels: width*height*3/2 NV21 bytes, or
//            none (a black frame). The mid names a receiving video section. The frame goes to the
//            sinks of that receiver's VideoTrack; non-empty SEI bytes (one SEI NAL unit without
//            start code, H.264 "06 05 ..." / H.265 "4E 01 05 ...") go to the decoder callback
//            set on the factory's decoder factory: onSEIRecv(bytes, codec of the video section
//            ("H264"), capture time ms). The first frame of a mid also fires
//            RtpReceiver.Observer.onFirstPacketReceived(VIDEO) and the decoder callback's
//            onDecoderOpened(0 = not a hardware codec, 1 = callback attached) and
//            onFirstFrameDecoded(1 = frames decoded, capture time ms).
//   4 BYE    either direction, empty body: the sender leaves. Client: sent on close(); received
//            (or the socket ends): ICE DISCONNECTED.
// Audio is not carried.
package com.quavito;

import static standin.rtc.MediaLink.BYE;
import static standin.rtc.MediaLink.DATA;
import static standin.rtc.MediaLink.HELLO;
import static standin.rtc.MediaLink.VIDEO;

import com.baidu.rtc.base.util.CommonUtils;
import standin.rtc.MediaLink;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    /**
     * Unlike WebRTC, there is no CHECKING state here: ICE goes from NEW straight to CONNECTED or
     * FAILED.
     */
    public enum IceConnectionState { NEW, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    /**
     * WebRTC also has HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER; here every description other
     * than an offer sets STABLE.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    /**
     * Never reported: nothing here calls onIceGatheringChange or onIceCandidate, whereas WebRTC
     * reports gathering and each candidate once a local description is set.
     */
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum CandidateNetworkPolicy { ALL, LOW_COST }

    public static class IceServer {
    }

    /**
     * Scrambled fields: d = sdpSemantics, mer = ICE policy value, b = DTLS-SRTP on, j = retry
     * count, ag = signalling mode, ain / fall = media host / port, sum = candidate network policy.
     */
    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics d = SdpSemantics.PLAN_B;
        public int mer;
        public boolean b = true;
        public int j;
        public int ag;
        public String ain;
        public int fall;
        public CandidateNetworkPolicy sum = CandidateNetworkPolicy.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onIceSessionCreated(String session);

        void onIceSessionMtuCheckResult(boolean success);

        void onCandidateMock(String candidate);

        void onRtlAnswerSdp(String sdp);

        default void onTrack(RtpTransceiver transceiver) {
        }
    }


    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final String ufrag = CommonUtils.randomAlphanumeric(4);
    private final String pwd = CommonUtils.randomAlphanumeric(24);
    private final String fingerprint = Sdp.randomFingerprint();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final Map<String, DataChannel> channels = new ConcurrentHashMap<>();
    private final AtomicLong bytesSent = new AtomicLong();
    private final AtomicLong bytesReceived = new AtomicLong();
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private String dataMid;
    private int nextMid;
    private String signalingUrl;
    private volatile boolean audioMuted;
    private volatile boolean closed;
    private Socket socket;
    private DataOutputStream out;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    // ---- descriptions ----

    public void ke(final SdpObserver sdpObserver, final SessionDescription description) {
        factory.post(() -> {
            // Only a closed connection or a description without an m= line fails here; WebRTC also
            // rejects malformed SDP and a description type the signaling state does not allow,
            // such as an answer while STABLE.
            if (closed || Sdp.parse(description.end).isEmpty()) {
                sdpObserver.onSetFailure(closed ? "peer connection closed" : "description has no m= line");
                return;
            }
            localDescription = description;
            setSignalingState(description.sep == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            maybeStartLink();
        });
    }

    public void me(final SdpObserver sdpObserver, final SessionDescription description) {
        factory.post(() -> {
            List<Sdp.Section> sections = Sdp.parse(description.end);
            if (closed || sections.isEmpty()) {
                sdpObserver.onSetFailure(closed ? "peer connection closed" : "description has no m= line");
                return;
            }
            remoteDescription = description;
            setSignalingState(description.sep == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            applyRemoteSections(sections, description.sep == SessionDescription.Type.OFFER);
            sdpObserver.onSetSuccess();
            maybeStartLink();
        });
    }

    public void me(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        factory.post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("peer connection closed");
                return;
            }
            if (constraints != null) {
                addReceiveOnlyIfMissing(constraints.isTrue("OfferToReceiveAudio"), MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO);
                addReceiveOnlyIfMissing(constraints.isTrue("OfferToReceiveVideo"), MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            }
            List<Sdp.Section> sections = new ArrayList<>();
            for (RtpTransceiver t : transceivers) {
                if (t.mid == null) {
                    t.mid = String.valueOf(nextMid++);
                }
                String dir = t.sends() ? (t.receives() ? "sendrecv" : "sendonly") : (t.receives() ? "recvonly" : "inactive");
                sections.add(localSection(t, dir, "actpass"));
            }
            if (!channels.isEmpty() || (constraints != null && constraints.isTrue("data"))) {
                if (dataMid == null) {
                    dataMid = String.valueOf(nextMid++);
                }
                sections.add(ownCredentials(Sdp.media("application", dataMid), "actpass"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, Sdp.write(sections)));
        });
    }

    public void ke(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        factory.post(() -> {
            SessionDescription remote = remoteDescription;
            // This checks the remote description's type, not the signaling state, so an answer can
            // still be made after the exchange is back to STABLE; WebRTC refuses to create an
            // answer outside have-remote-offer.
            if (closed || remote == null || remote.sep != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer to answer");
                return;
            }
            List<Sdp.Section> sections = new ArrayList<>();
            for (Sdp.Section r : Sdp.parse(remote.end)) {
                if ("application".equals(r.kind)) {
                    sections.add(ownCredentials(Sdp.media("application", r.mid), "active"));
                    continue;
                }
                RtpTransceiver t = findByMid(r.mid);
                boolean send = t != null && t.sends() && r.receives();
                boolean receive = t != null && t.receives() && r.sends();
                String dir = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
                sections.add(localSection(t, dir, "active"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, Sdp.write(sections)));
        });
    }

    public SessionDescription mer() {
        return remoteDescription;
    }

    public SessionDescription sep() {
        return localDescription;
    }

    public SignalingState the() {
        return signalingState;
    }

    // ---- media ----

    public RtpSender ke(MediaStreamTrack track, List<String> streamIds) {
        // No onRenegotiationNeeded follows, here or in the other add methods; WebRTC fires it when
        // a track or transceiver is added.
        RtpTransceiver t = new RtpTransceiver(typeOf(track), track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds);
        transceivers.add(t);
        return t.sum();
    }

    public RtpTransceiver ke(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        // Allowed under either semantics here; WebRTC refuses to add a transceiver unless the
        // connection uses Unified Plan.
        RtpTransceiver t = new RtpTransceiver(typeOf(track), track, init.direction, init.streamIds);
        transceivers.add(t);
        return t;
    }

    public RtpTransceiver ke(MediaStreamTrack.MediaType type, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(type, null, init.direction, init.streamIds);
        transceivers.add(t);
        return t;
    }

    public List<RtpTransceiver> come() {
        return new ArrayList<>(transceivers);
    }

    public List<RtpSender> has() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) {
            senders.add(t.sum());
        }
        return senders;
    }

    public List<RtpReceiver> sum() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers) {
            receivers.add(t.end());
        }
        return receivers;
    }

    public void me(boolean muted) {
        audioMuted = muted;
    }

    public void ke(String url) {
        signalingUrl = url;
    }

    // ---- data channels ----

    public DataChannel ke(String label, DataChannel.Init init) {
        // The Init is not read: messages ride the TCP link, so they arrive ordered and reliably
        // whatever it asks, unlike WebRTC. A second channel with the same label replaces the first
        // in the map, where WebRTC keeps both.
        final DataChannel channel = new DataChannel(this, label);
        channels.put(label, channel);
        if (iceState == IceConnectionState.CONNECTED) {
            factory.post(() -> channel.setState(DataChannel.State.OPEN));
        }
        return channel;
    }

    boolean sendData(String label, DataChannel.Buffer buffer) {
        byte[] body = MediaLink.dataBody(label, buffer.binary, buffer.ke.duplicate());
        return iceState == IceConnectionState.CONNECTED && writeFrame(DATA, body);
    }

    // ---- stats ----

    public void ke(final RTCStatsCollectorCallback callback) {
        factory.post(() -> callback.onStatsDelivered(new RTCStatsReport(collectStats())));
    }

    public boolean ke(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        // The track argument is ignored and every report goes out; WebRTC limits the legacy
        // reports to that track.
        factory.post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            for (RTCStats s : collectStats().values()) {
                List<StatsReport.Value> values = new ArrayList<>();
                for (Map.Entry<String, Object> m : s.me().entrySet()) {
                    values.add(new StatsReport.Value(m.getKey(), String.valueOf(m.getValue())));
                }
                reports.add(new StatsReport(s.ke(), s.when(), s.up() / 1000.0, values.toArray(new StatsReport.Value[0])));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    private Map<String, RTCStats> collectStats() {
        double nowUs = System.currentTimeMillis() * 1000.0;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        Map<String, Object> transport = new LinkedHashMap<>();
        transport.put("bytesSent", bytesSent.get());
        transport.put("bytesReceived", bytesReceived.get());
        transport.put("iceState", iceState.name());
        stats.put("T01", new RTCStats("T01", "transport", nowUs, transport));
        for (RtpTransceiver t : transceivers) {
            if (t.framesReceived == 0) {
                continue;
            }
            Map<String, Object> inbound = new LinkedHashMap<>();
            inbound.put("kind", t.kind());
            inbound.put("mid", t.mid);
            inbound.put("ssrc", t.end().parameters.sep.isEmpty() ? null : t.end().parameters.sep.get(0).come);
            inbound.put("framesReceived", t.framesReceived);
            inbound.put("frameWidth", t.frameWidth);
            inbound.put("frameHeight", t.frameHeight);
            stats.put("IT" + t.mid, new RTCStats("IT" + t.mid, "inbound-rtp", nowUs, inbound));
        }
        return stats;
    }

    // ---- close ----

    public void ke() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        writeFrame(BYE, new byte[0]);
        closeSocket();
        // From here the channel, signaling and ICE callbacks run on the calling thread, not
        // through factory.post as elsewhere; WebRTC gives all observer callbacks on its signaling
        // thread.
        for (DataChannel channel : channels.values()) {
            channel.setState(DataChannel.State.CLOSED);
        }
        setSignalingState(SignalingState.CLOSED);
        setIceState(IceConnectionState.CLOSED);
    }

    public void up() {
        ke();
        transceivers.clear();
        channels.clear();
    }

    // ---- internals ----

    private static MediaStreamTrack.MediaType typeOf(MediaStreamTrack track) {
        return "audio".equals(track.end()) ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    }

    private void addReceiveOnlyIfMissing(boolean wanted, MediaStreamTrack.MediaType type) {
        if (!wanted) {
            return;
        }
        for (RtpTransceiver t : transceivers) {
            if (t.when() == type) {
                return;
            }
        }
        transceivers.add(new RtpTransceiver(type, null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY,
                new ArrayList<String>()));
    }

    private Sdp.Section ownCredentials(Sdp.Section s, String setup) {
        s.ufrag = ufrag;
        s.pwd = pwd;
        s.fingerprint = fingerprint;
        s.setup = setup;
        return s;
    }

    private Sdp.Section localSection(RtpTransceiver t, String direction, String setup) {
        Sdp.Section s = ownCredentials(Sdp.media(t.kind(), t.mid), setup);
        s.direction = direction;
        MediaStreamTrack track = t.sum().mer();
        if (direction.startsWith("send") && track != null) {
            s.ssrcs.add(t.sum().ssrc);
            s.msid = (t.streamIds.isEmpty() ? "-" : t.streamIds.get(0)) + " " + track.id;
        }
        return s;
    }

    private RtpTransceiver findByMid(String mid) {
        for (RtpTransceiver t : transceivers) {
            if (mid != null && mid.equals(t.mid)) {
                return t;
            }
        }
        return null;
    }

    private void applyRemoteSections(List<Sdp.Section> sections, boolean isOffer) {
        MediaStream stream = new MediaStream();
        List<RtpTransceiver> added = new ArrayList<>();
        for (Sdp.Section r : sections) {
            if ("application".equals(r.kind)) {
                dataMid = r.mid;
                continue;
            }
            RtpTransceiver t = findByMid(r.mid);
            if (t != null && !t.kind().equals(r.kind)) {
                t.mid = null;
                t = null;
            }
            if (t == null && isOffer) {
                t = new RtpTransceiver("audio".equals(r.kind) ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                        : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, null,
                        r.sends() ? RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                                : RtpTransceiver.RtpTransceiverDirection.INACTIVE, new ArrayList<String>());
                t.mid = r.mid;
                transceivers.add(t);
                nextMid = Math.max(nextMid, parseMid(r.mid) + 1);
            }
            if (t == null) {
                continue;
            }
            t.remoteSends = r.sends();
            t.videoCodec = r.codec;
            t.end().parameters.sep.clear();
            for (Long ssrc : r.ssrcs) {
                RtpParameters.Encoding encoding = new RtpParameters.Encoding();
                encoding.come = ssrc;
                t.end().parameters.sep.add(encoding);
            }
            if (t.remoteSends && t.receives() && !t.trackFired) {
                t.trackFired = true;
                added.add(t);
                if (t.end().when() instanceof AudioTrack) {
                    stream.ke.add((AudioTrack) t.end().when());
                } else {
                    stream.me.add((VideoTrack) t.end().when());
                }
            }
        }
        // Under Unified Plan only onTrack fires here, while WebRTC also calls onAddTrack; under
        // Plan B all new tracks share one stream, whereas WebRTC groups them by the stream ids in
        // each section's msid.
        if (config.d == SdpSemantics.UNIFIED_PLAN) {
            for (RtpTransceiver t : added) {
                observer.onTrack(t);
            }
        } else if (!added.isEmpty()) {
            observer.onAddStream(stream);
            for (RtpTransceiver t : added) {
                observer.onAddTrack(t.end(), new MediaStream[]{stream});
            }
        }
    }

    private static int parseMid(String mid) {
        try {
            return Integer.parseInt(mid);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state) {
            signalingState = state;
            observer.onSignalingChange(state);
        }
    }

    private void setIceState(IceConnectionState state) {
        if (iceState != state && (iceState != IceConnectionState.CLOSED)) {
            iceState = state;
            observer.onIceConnectionChange(state);
        }
    }

    private synchronized void maybeStartLink() {
        if (closed || socket != null || localDescription == null || remoteDescription == null) {
            return;
        }
        String host = config.ain;
        int port = config.fall;
        for (Sdp.Section s : Sdp.parse(remoteDescription.end)) {
            if (s.candidateIp != null) {
                host = s.candidateIp;
                port = s.candidatePort;
                break;
            }
        }
        if (host == null && remoteDescription.host != null) {
            host = remoteDescription.host;
            port = Integer.parseInt(remoteDescription.port);
        }
        List<Sdp.Section> remote = Sdp.parse(remoteDescription.end);
        List<Sdp.Section> local = Sdp.parse(localDescription.end);
        final String username = remote.get(0).ufrag + ":" + local.get(0).ufrag;
        final String mediaHost = host;
        final int mediaPort = port;
        socket = new Socket();
        Thread reader = new Thread(() -> runLink(mediaHost, mediaPort, username), "quavito-media-link");
        reader.setDaemon(true);
        reader.start();
    }

    private void runLink(String host, int port, String username) {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        try {
            if (host == null) {
                throw new IOException("remote description names no media address");
            }
            s.connect(new InetSocketAddress(host, port), 3000);
            s.setSoTimeout(5000);
            synchronized (this) {
                out = new DataOutputStream(s.getOutputStream());
            }
            writeFrame(HELLO, username.getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            boolean answered = false;
            while (!closed) {
                int type = in.read();
                if (type < 0) {
                    break;
                }
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                bytesReceived.addAndGet(5 + body.length);
                if (type == HELLO && !answered) {
                    answered = true;
                    s.setSoTimeout(0);
                    // channels open first: a connected ICE state lets the client send on them
                    factory.post(() -> {
                        for (DataChannel channel : channels.values()) {
                            channel.setState(DataChannel.State.OPEN);
                        }
                        setIceState(IceConnectionState.CONNECTED);
                    });
                } else if (type == DATA) {
                    onDataFrame(ByteBuffer.wrap(body));
                } else if (type == VIDEO) {
                    onVideoFrame(ByteBuffer.wrap(body));
                } else if (type == BYE) {
                    break;
                }
            }
            final IceConnectionState end = answered ? IceConnectionState.DISCONNECTED : IceConnectionState.FAILED;
            if (!closed) {
                factory.post(() -> setIceState(end));
            }
        } catch (SocketTimeoutException e) {
            if (!closed) {
                factory.post(() -> setIceState(IceConnectionState.FAILED));
            }
        } catch (IOException e) {
            if (!closed) {
                final boolean wasConnected = iceState == IceConnectionState.CONNECTED;
                factory.post(() -> setIceState(wasConnected ? IceConnectionState.DISCONNECTED : IceConnectionState.FAILED));
            }
        } finally {
            closeSocket();
        }
    }

    private void onDataFrame(ByteBuffer body) {
        byte[] label = new byte[body.getShort() & 0xFFFF];
        body.get(label);
        final boolean binary = body.get() != 0;
        byte[] message = new byte[body.remaining()];
        body.get(message);
        final String name = new String(label, StandardCharsets.UTF_8);
        factory.post(() -> {
            DataChannel channel = channels.get(name);
            if (channel == null) {
                channel = new DataChannel(this, name);
                channels.put(name, channel);
                channel.setState(DataChannel.State.OPEN);
                observer.onDataChannel(channel);
            }
            channel.receive(new DataChannel.Buffer(ByteBuffer.wrap(message), binary));
        });
    }

    private void onVideoFrame(ByteBuffer body) {
        byte[] mid = new byte[body.getShort() & 0xFFFF];
        body.get(mid);
        long timestampNs = body.getLong();
        int width = body.getInt();
        int height = body.getInt();
        byte[] sei = new byte[body.getInt()];
        body.get(sei);
        byte[] pixels = new byte[width * height * 3 / 2];
        body.get(pixels, 0, Math.min(pixels.length, body.remaining()));
        RtpTransceiver t = findByMid(new String(mid, StandardCharsets.UTF_8));
        if (t == null || t.when() != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO || !t.receives()) {
            return;
        }
        boolean first = t.framesReceived++ == 0;
        t.frameWidth = width;
        t.frameHeight = height;
        VideoDecoder.VideoDecoderCallback callback = factory.decoderCallback();
        if (first) {
            t.end().onPacket(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
            if (callback != null) {
                callback.onDecoderOpened(0, 1);
            }
        }
        if (sei.length > 0 && callback != null) {
            callback.onSEIRecv(ByteBuffer.wrap(sei), t.videoCodec, timestampNs / 1000000);
        }
        VideoFrame frame = new VideoFrame(new NV21Buffer(pixels, width, height, null), 0, timestampNs);
        ((VideoTrack) t.end().when()).deliver(frame);
        frame.release();
        if (first && callback != null) {
            callback.onFirstFrameDecoded(1, timestampNs / 1000000);
        }
    }

    private boolean writeFrame(int type, byte[] body) {
        DataOutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null) {
            return false;
        }
        try {
            synchronized (o) {
                MediaLink.writeFrame(o, type, body);
            }
            bytesSent.addAndGet(5 + body.length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void closeSocket() {
        Socket s;
        synchronized (this) {
            s = socket;
            out = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
