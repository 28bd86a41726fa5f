/*
 * Drives one receive-only peer connection per peer id. Public calls queue work onto a
 * single-thread executor, which builds the connection factory, creates sessions, makes offers,
 * applies remote SDP and tears everything down. Library callbacks re-post onto that executor
 * before they touch state or raise PeerConnectionEvents. Sessions live in a map keyed by peer id;
 * each holds its connection, its two observers and its remote tracks. The expected order is
 * initialize(), then startPeerAsync, startOfferAsync and setRemoteDescriptionAsync. Reaching ICE
 * CONNECTED starts periodic stats on a second executor that feeds a StatsCollector, and release()
 * shuts both executors down.
 */
package com.baidu.rtc.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.rtc.player.stats.BRTCStatsReport;
import com.baidu.rtc.player.stats.StatsCollector;
import com.quavito.AudioTrack;
import com.quavito.BRTCSetting;
import com.quavito.DataChannel;
import com.quavito.EglBase;
import com.quavito.IceCandidate;
import com.quavito.Logging;
import com.quavito.MediaConstraints;
import com.quavito.MediaStream;
import com.quavito.MediaStreamTrack;
import com.quavito.NetworkChangeDetector;
import com.quavito.NetworkMonitor;
import com.quavito.PeerConnection;
import com.quavito.PeerConnectionFactory;
import com.quavito.RtpReceiver;
import com.quavito.SdpObserver;
import com.quavito.SessionDescription;
import com.quavito.StatsObserver;
import com.quavito.StatsReport;
import com.quavito.VideoDecoder;
import com.quavito.VideoTrack;
import com.quavito.audio.AudioDeviceModule;
import com.quavito.audio.JavaAudioDeviceModule;
import com.quavito.rain;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Peer connection client implementation.
 *
 * <p>Public calls are routed to a single-thread executor, from which most
 * PeerConnectionEvents callbacks are invoked.
 */
public class PeerConnectionClient {
    private static final boolean DEBUG_ENABLED = false;
    private static final String TAG = "BRTCPlayerClient";
    /**
     * Port used when setPort is never called; it is copied unchanged into each new connection's
     * configuration.
     */
    private static final int UNSET_VALUE = 1052;

    /**
     * Guards the check-then-submit on the executor, as well as statsFuture.
     * LinkHealthListenerAdapter reaches it through getLock, so its submissions are ordered with
     * release().
     */
    private final Object lock = new Object();

    /**
     * Latest remote tracks across all sessions. Each added stream overwrites them, and initialize
     * or a removed stream clears them; per-session copies live in PeerSession.
     */
    private EglBase eglBase;
    private Context appContext;
    private PeerConnectionEvents events;
    private AudioTrack remoteAudioTrack;
    private VideoTrack remoteVideoTrack;

    private MediaConstraints mediaConstraints;
    private String externalLibPath;
    private boolean verboseLogging = false;
    private String host;
    private int port = UNSET_VALUE;
    private BRTCPlayerParameters.SignalingMode signalingMode = BRTCPlayerParameters.SignalingMode.UNKNOWN;
    private String signalingUrl;

    // Media-related.
    private PeerConnectionFactory peerConnectionFactory;

    /**
     * Both codec names go into the field trials verbatim when the factory is built. A null or
     * empty name leaves out its entry.
     */
    private String videoCodec = "h264";
    private String audioCodec = "mp4a-adts_48000";
    private boolean bFrameEnabled = false;
    private boolean silentStart = false;
    private boolean videoDump = false;
    public boolean useDefaultNetwork = true;
    /**
     * Set when the first error reaches events. While it is set, new peers, offers, local and
     * remote SDP application and stream handling are skipped. initialize and factory creation
     * clear it.
     */
    private boolean errorReported;
    /**
     * These three values reach StatsCollector only when initialize first creates the collector.
     * sampleWindowMs is also the stats polling period once ICE connects.
     */
    private int sampleWindowMs = 1000;
    private int statsIntervalMs = 5000;
    private int statsTimeoutMs = 10000;
    /**
     * Adds a field trial only when positive; zero or a negative value adds nothing.
     */
    private int baseDelay = 0;
    private boolean spsPpsKeyframe = true;
    private boolean forceSoftwareDecoder = false;
    private NetworkObserverAdapter networkObserver;
    /**
     * Stats polling runs on its own one-thread pool, outside the main executor. statsFuture is the
     * single active schedule: each startStatsReporting replaces it, and stopPeerAsync and release
     * cancel it.
     */
    private ScheduledExecutorService statsExecutor;
    private ScheduledFuture<?> statsFuture;

    /**
     * Factory and connection work runs here one task at a time, in submission order, so the
     * session objects and tracks are only mutated from this thread. release() shuts it down
     * permanently, and since the field is final no later initialize can revive it.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private StatsCollector statsCollector;

    private boolean externalLibEnabled = true;

    /**
     * Entries are added in createPeerConnection and removed in closePeer or closeAllConnections,
     * all on the executor. stopPeerAsync and stats polling read the map from other threads, hence
     * the concurrent map.
     */
    private ConcurrentHashMap<BigInteger, PeerSession> peers = new ConcurrentHashMap<>();

    /**
     * Forwards decoder callbacks straight to events on the decoder's calling thread, not through
     * the executor. The SEI ssrc and timestamp are not passed on.
     */
    public static class DecoderCallbackAdapter implements VideoDecoder.VideoDecoderCallback {
        PeerConnectionEvents events;

        public DecoderCallbackAdapter(PeerConnectionEvents events) {
            this.events = events;
        }

        @Override
        public void onDecoderOpened(int format, int needOrNot) {
            if (events != null) {
                events.onDecoderOpened(format, needOrNot);
            }
        }

        @Override
        public void onFirstFrameDecoded(int count, long tsMs) {
            if (events != null) {
                events.onFirstFrameDecoded(count, tsMs);
            }
        }

        @Override
        public void onSEIRecv(ByteBuffer byteBuffer, String ssrc, long tsMs) {
            if (events != null) {
                events.onSEIRecv(byteBuffer);
            }
        }
    }

    /**
     * Created and registered with the network monitor on the first factory build, and unregistered
     * in release(). It forwards changes on the monitor's thread.
     */
    public static class NetworkObserverAdapter implements NetworkMonitor.NetworkObserver {
        PeerConnectionEvents events;

        public NetworkObserverAdapter(PeerConnectionEvents events) {
            this.events = events;
        }

        @Override
        public void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType) {
            if (events != null) {
                events.onConnectionTypeChanged(connectionType);
            }
        }
    }

    /**
     * Peer connection events.
     */
    public interface PeerConnectionEvents {
        /**
         * Callback fired once local SDP is created and set.
         */
        void onLocalDescription(SessionDescription sessionDescription, BigInteger peerId,
                                boolean isH264HighProfile);

        void onRemoteDescription(SessionDescription sessionDescription, BigInteger peerId);

        void onRtlAnswerSdp(String sdp);

        void onIceSessionCreated(String desc);

        void onCandidateIp(String ip);

        /**
         * Callback fired once connection is established (IceConnectionState is
         * CONNECTED).
         */
        void onIceConnected();

        /**
         * Callback fired once connection is closed (IceConnectionState is
         * DISCONNECTED).
         */
        void onIceDisconnected();

        /**
         * Callback fired once connection is failed (IceConnectionState is
         * FAILED).
         */
        void onIceFailed();

        /**
         * Callback fired once a single peer connection is closed.
         */
        void onPeerClosed(final BigInteger peerId);

        /**
         * Callback fired once all peer connections and the factory are closed.
         */
        void onPeerConnectionClosed();

        void onLinkHealthDown(BRTCStatsReport report);

        void onLinkHealthUp(BRTCStatsReport report);

        void onLinkBreak(BRTCStatsReport report);

        /**
         * Callback fired once peer connection statistics is ready.
         */
        void onStatsReport(BRTCStatsReport report);

        void onRemoteStreamStats(String remoteSsrc, String remoteCname);

        void onRemoteStreamStats(Boolean hasVideo, Boolean hasAudio, final BigInteger peerId);

        void onRemoteRender(PeerSession peerSession, String ssrc);

        /**
         * Callback fired once peer connection is error happened.
         */
        void onPeerConnectionError(final String description);

        void onConnectionTypeChanged(NetworkChangeDetector.ConnectionType connectionType);

        void onIceSessionMtuCheckFailed();

        void onSEIRecv(ByteBuffer sei);

        void onFirstPacketReceived(MediaStreamTrack.MediaType kind);

        void onDecoderOpened(int isHwCodec, int decodeCallback);

        void onFirstFrameDecoded(int count, long timestampMS);

        void onFirstAudioFramePlayout();
    }

    /**
     * The constructor is private, so this is the only way to get a client.
     */
    public static synchronized PeerConnectionClient create() {
        return new PeerConnectionClient();
    }

    private PeerConnectionClient() {
    }

    /**
     * Static accessors that let LinkHealthListenerAdapter share this client's lock and executor.
     */
    public static Object getLock(PeerConnectionClient client) {
        return client.lock;
    }

    public static ScheduledExecutorService getExecutor(PeerConnectionClient client) {
        return client.executor;
    }

    /**
     * Stores the callbacks, clears per-run state and lazily creates the stats executor and
     * collector. It then queues disposal of any earlier factory followed by building a new one.
     * The earlier factory is captured before the field is nulled so the queued task can still
     * dispose of it. startPeerAsync queues behind that task, so the factory exists when startPeer
     * runs. Configuration setters must be called before this, because the queued build reads them.
     */
    public void initialize(final Context appContext, EglBase eglBase,
                           final PeerConnectionEvents events) {
        this.events = events;
        // appContext is filled in again by createPeerConnectionFactory once the queued build runs
        // on the executor.
        this.appContext = null;
        this.eglBase = eglBase;
        final PeerConnectionFactory previousFactory = peerConnectionFactory;
        peerConnectionFactory = null;
        errorReported = false;
        remoteVideoTrack = null;
        remoteAudioTrack = null;
        if (statsExecutor == null)
            statsExecutor = Executors.newScheduledThreadPool(1);
        // The collector, its timings and its events binding come from the first call only. Later
        // initialize calls with other events or timings keep that first collector.
        if (statsCollector == null) {
            statsCollector = new StatsCollector(this.sampleWindowMs);
            statsCollector.setTimeoutMs(this.statsTimeoutMs);
            statsCollector.setIntervalMs(this.statsIntervalMs);
            statsCollector.setLinkHealthListener(new LinkHealthListenerAdapter(PeerConnectionClient.this, events));
        }
        if (this.executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
        } else {
            this.executor.execute(() -> {
                disposeFactory(previousFactory);
                createFactory(appContext);
            });
        }
    }

    private void shutdownAll() {
        closeAllConnections();
    }

    /**
     * A null factory means there was nothing to dispose. Otherwise every tracked session is
     * closed, each raising onPeerClosed, before sep is called on the factory. Removing entries
     * during the key walk is allowed by ConcurrentHashMap's weakly consistent iteration.
     */
    private void disposeFactory(PeerConnectionFactory factory) {
        if (factory == null) {
            return;
        }
        for (BigInteger peerId : peers.keySet()) {
            closePeer(peerId);
        }
        factory.sep();
    }

    private void createFactory(Context appContext) {
        createPeerConnectionFactory(appContext);
    }

    public BRTCPlayerParameters.SignalingMode getSignalingMode() {
        return signalingMode;
    }

    /**
     * When the factory is missing or an error was reported, this only logs, and no session is
     * created for the id.
     */
    private void createPeerIfReady(BigInteger _peerId) {
        if (this.peerConnectionFactory == null || this.errorReported) {
            Logging.e(TAG, "PeerConnection factory is not created");
        } else {
            createPeerConnection(_peerId);
        }
    }

    /**
     * Builds a configuration with no ICE servers and Plan B semantics, then copies in the
     * signaling mode value, the host (only if non-empty) and the port. It creates the connection
     * with a fresh observer and stores a new session. The session gets its connection and SDP
     * observer before both observers are bound, because bind copies those fields; binding earlier
     * would copy nulls.
     */
    private PeerConnection createPeerConnection(BigInteger _peerId) {
        Logging.d(TAG, "Create peer connection.");
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        rtcConfig.d = PeerConnection.SdpSemantics.PLAN_B;
        rtcConfig.mer = 400;
        rtcConfig.b = false;
        rtcConfig.ag = this.signalingMode.getValue();
        if (!TextUtils.isEmpty(this.host)) {
            rtcConfig.ain = this.host;
        }
        rtcConfig.fall = this.port;
        rtcConfig.sum = PeerConnection.CandidateNetworkPolicy.LOW_COST;
        PeerConnectionObserver peerConnectionObserver = new PeerConnectionObserver();
        LocalSdpObserver sdpObserver = new LocalSdpObserver();
        PeerConnection pc = this.peerConnectionFactory.ke(rtcConfig, peerConnectionObserver);
        PeerSession peerSession = new PeerSession();
        peerSession.peerId = _peerId;
        peerSession.sdpObserver = sdpObserver;
        peerSession.pcObserver = peerConnectionObserver;
        peerSession.peerConnection = pc;
        // Putting an id that already exists replaces that map entry.
        peers.put(_peerId, peerSession);

        peerConnectionObserver.bind(peerSession);
        sdpObserver.bind(peerSession);

        Logging.d(TAG, "Peer connection created.");
        return pc;
    }

    /**
     * Unbinds both observers first, so library callbacks that arrive during teardown fail their
     * bound-connection check. It then calls ke and up on the connection and drops the reference.
     * An id with no session does nothing and raises no event.
     */
    private void closePeer(BigInteger _peerId) {
        Logging.d(TAG, "Closing peer connection: " + _peerId);
        PeerSession peerSession = null;
        if (peers != null && (peerSession = peers.get(_peerId)) != null) {
            LocalSdpObserver remoteSdpObserver = peerSession.sdpObserver;
            if (remoteSdpObserver != null) {
                remoteSdpObserver.unbind();
                peerSession.sdpObserver = null;
            }

            PeerConnectionObserver peerConnectionObserver = peerSession.pcObserver;
            if (peerConnectionObserver != null) {
                peerConnectionObserver.unbind();
                peerSession.pcObserver = null;
            }

            PeerConnection pc = peerSession.peerConnection;
            if (pc != null) {
                pc.ke();
                pc.up();
                peerSession.peerConnection = null;
            }

            // The entry is removed before onPeerClosed fires, so a handler for that event already
            // sees the id gone.
            peers.remove(_peerId);
            Logging.d(TAG, _peerId + " : peer connection  closed.");
            this.events.onPeerClosed(_peerId);
        }
    }

    /**
     * Applies the same per-session teardown as closePeer, but also marks each session closed and
     * raises no onPeerClosed. Afterwards it calls sep on the factory plus the two static calls,
     * and finally raises onPeerConnectionClosed.
     */
    private void closeAllConnections() {
        Logging.d(TAG, "Closing all peer connection.");

        if (peers != null) {
            PeerSession peerSession = null;
            // The size is read once and the values re-snapshotted on each pass. This runs on the
            // executor, the only thread that adds or removes sessions, so the snapshot keeps that
            // size throughout the loop.
            for (int i = 0, size = peers.size(); i < size; i++) {
                peerSession = (PeerSession) peers.values().toArray()[i];
                peerSession.closed = true;

                LocalSdpObserver remoteSdpObserver = peerSession.sdpObserver;
                if (remoteSdpObserver != null) {
                    remoteSdpObserver.unbind();
                    peerSession.sdpObserver = null;
                }
                PeerConnectionObserver peerConnectionObserver = peerSession.pcObserver;
                if (peerConnectionObserver != null) {
                    peerConnectionObserver.unbind();
                    peerSession.pcObserver = null;
                }
                PeerConnection pc = peerSession.peerConnection;
                if (pc != null) {
                    pc.ke();
                    pc.up();
                    peerSession.peerConnection = null;
                }
            }
            peers.clear();
        }

        Logging.d(TAG, "Closing peer connection factory.");
        if (peerConnectionFactory != null) {
            peerConnectionFactory.sep();
            peerConnectionFactory = null;
            // These static calls run only when a factory existed; onPeerConnectionClosed below
            // fires either way.
            PeerConnectionFactory.the();
            PeerConnectionFactory.and();
        }

        Logging.d(TAG, "callback onPeerConnectionClosed.");
        this.events.onPeerConnectionClosed();
        Logging.d(TAG, "Closing peer connection done.");
    }

    /**
     * Builds the field-trial string from a fixed base plus the options the setters chose, and
     * initializes the library globally with it. It then builds the factory from an audio device
     * module, a video decoder factory on the EGL context wired to DecoderCallbackAdapter, and
     * options derived from useDefaultNetwork.
     */
    private void createPeerConnectionFactory(Context context) {
        Logging.d(TAG, "Create peer connection factory.");
        this.errorReported = false;
        this.appContext = context;

        final String fieldTrials = "WebRTC-FlexFEC-03-Advertised/Enabled/"
                + "WebRTC-FlexFEC-03/Enabled/"
                + "BRTC-Encoder-BitrateMode/2/"
                + "BRTC.HisiH264HW/Enabled/"
                + "BRTC.MTK.H264.Decode/Enabled/"
                + "BRTC.MTK.H264.Decode/Enabled/"
                + "BRTC.Aac.Codec/Enabled/"
                + "BRTC.Network.Detection.Mode/0/"
                + "WebRTC-H264HighProfile/Enabled/"
                + "WebRTC-MediaTekH264/Enabled/"
                + "BRTC.Jitter.Retransmission/Enabled/"
                + "WebRTC-AddRttToPlayoutDelay/Enabled/"
                + "BRTC.Instance.Player/Enabled/"
                + "BRTC.Audio.Latency.Compensate/Enabled/";

        String ncTrials = fieldTrials;

        // Every piece ends in a slash, so the pieces concatenate into name/value/ pairs. With the
        // defaults (h264, mp4a-adts_48000, spsPpsKeyframe on, other flags off) the suffix is
        // BRTC.Video.Codec.Type/h264/BRTC.Audio.Codec.Type/mp4a-adts_48000/WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/.
        if (this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL) {
            ncTrials = ncTrials + "BRTC.Player.SignalingOverRtlUDP/Enabled/";
        }

        if (!TextUtils.isEmpty(this.videoCodec)) {
            ncTrials = ncTrials + "BRTC.Video.Codec.Type/";
            ncTrials = ncTrials + this.videoCodec + "/";
        }

        if (!TextUtils.isEmpty(this.audioCodec)) {
            ncTrials = ncTrials + "BRTC.Audio.Codec.Type/";
            ncTrials = ncTrials + this.audioCodec + "/";
        }

        if (this.bFrameEnabled) {
            ncTrials = ncTrials + "BRTC.Player.BFrame/Enabled/";
        }

        if (this.silentStart) {
            ncTrials = ncTrials + "BRTC.Player.SilentStart/Enabled/";
        }

        // For example, baseDelay 200 appends BRTC.Player.BaseDelay/200/.
        if (this.baseDelay > 0) {
            ncTrials = ncTrials + "BRTC.Player.BaseDelay/";
            ncTrials += this.baseDelay;
            ncTrials += "/";
        }

        if (this.spsPpsKeyframe) {
            ncTrials = ncTrials + "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";
        }

        if (this.videoDump) {
            ncTrials = ncTrials + "BRTC.Player.VideoDump/Enabled/";
        }

        if (this.forceSoftwareDecoder) {
            ncTrials = ncTrials + "BRTC.ForceSoftwareDecoder/Enabled/";
        }

        final PeerConnectionFactory.up.ke initializationOptionsBuilder = PeerConnectionFactory.up.ke(this.appContext).ke(ncTrials);
        Logging.d(TAG, "Enable external lib: " + this.externalLibEnabled + " path:" + externalLibPath);
        // Needs both the flag and a non-empty path. The flag defaults to on, but with no path no
        // external library is configured.
        if (this.externalLibEnabled && !TextUtils.isEmpty(externalLibPath)) {
            initializationOptionsBuilder.ke(new rain.me());
            initializationOptionsBuilder.me(this.externalLibPath);
        }
        final PeerConnectionFactory.up initializationOptions =
                initializationOptionsBuilder.ke();
        PeerConnectionFactory.ke(initializationOptions);

        final AudioDeviceModule adm = createAudioDeviceModule();

        // eglBase from initialize is dereferenced here without a check, so it must not be null.
        final com.quavito.end decoderFactory = new com.quavito.end(eglBase.getEglBaseContext(), true);
        decoderFactory.ke(new DecoderCallbackAdapter(events));

        PeerConnectionFactory.Options factoryOptions = new PeerConnectionFactory.Options();
        factoryOptions.me = true;
        // Inverted, so keeping the default network leaves this option false.
        factoryOptions.up = !this.useDefaultNetwork;

        this.peerConnectionFactory = PeerConnectionFactory.me()
                .ke(factoryOptions)
                .ke(adm)
                .ke(decoderFactory)
                .ke();

        // Built once per client. A later factory rebuild keeps the observer bound to the first
        // events instance.
        if (this.networkObserver == null) {
            this.networkObserver = new NetworkObserverAdapter(this.events);
            NetworkMonitor.getInstance().me(this.networkObserver);
        }

        Logging.d(TAG, "Peer connection factory created.");
        // The module is released right after being passed to the builder. A null module from a
        // failed build is skipped.
        if (adm != null) {
            adm.release();
        }

        // Log level is fixed at factory build time. Changing setVerboseLogging afterwards has no
        // effect until the next initialize.
        if (verboseLogging) {
            Logging.enableLogThreads();
            Logging.enableLogTimeStamps();
            Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE);
        } else {
            Logging.enableLogToDebugOutput(Logging.Severity.LS_ERROR);
        }

        // NTP sync runs on a separate thread, so the executor goes on to later tasks without
        // waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BRTCSetting.syncNTPTime();
            }
        }).start();
    }

    /**
     * Each audio track error is logged and sent to postError, which delivers only the first error
     * to events. Any exception from the builder makes this return null instead of propagating.
     */
    private AudioDeviceModule createAudioDeviceModule() {
        final JavaAudioDeviceModule.AudioTrackErrorCallback audioTrackErrorCallback =
                new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                    @Override
                    public void onWebRtcAudioTrackInitError(String errorMessage) {
                        Logging.e(TAG, "onWebRtcAudioTrackInitError: " + errorMessage);
                        PeerConnectionClient.this.postError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackStartError(
                            JavaAudioDeviceModule.when errorCode, String errorMessage) {
                        Logging.e(
                                TAG, "onWebRtcAudioTrackStartError: " + errorCode + ". " + errorMessage);
                        PeerConnectionClient.this.postError(errorMessage);
                    }

                    @Override
                    public void onWebRtcAudioTrackError(String errorMessage) {
                        Logging.e(TAG, "onWebRtcAudioTrackError: " + errorMessage);
                        PeerConnectionClient.this.postError(errorMessage);
                    }
                };
        AudioDeviceModule audioDeviceModule;
        try {
            audioDeviceModule = JavaAudioDeviceModule.ke(this.appContext)
                    .ke(audioTrackErrorCallback)
                    .sep(48000)
                    .sum(true)
                    .ke(2)
                    .ke();
        } catch (Exception e) {
            e.printStackTrace();
            audioDeviceModule = null;
        }

        return audioDeviceModule;
    }

    /**
     * Stores sendRecv on the session. For UDP mini-SDP or RTL signaling with a non-empty URL, it
     * hands the URL to the connection first. It then asks the connection for an offer through the
     * session's SDP observer, using the current constraints. A session for the id must already
     * exist, so startPeerAsync for that id has to be queued first.
     */
    private void createOffer(BigInteger _peerId, boolean _sendrecv) {
        PeerSession peerSession = null;
        peerSession = peers.get(_peerId);
        peerSession.sendRecv = _sendrecv;
        PeerConnection peerConnection = null;
        peerConnection = peerSession.peerConnection;
        LocalSdpObserver localSdpObserver = peerSession.sdpObserver;
        if (peerConnection != null && !this.errorReported) {
            Logging.d(TAG, "PC Create OFFER");

            if ((this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP
                    || this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL)
                    && !TextUtils.isEmpty(this.signalingUrl)) {
                peerConnection.ke(this.signalingUrl);
            }

            peerConnection.me(localSdpObserver, this.mediaConstraints);
        }
    }

    /**
     * Recreated on every startPeer with the same two receive flags. Offers read this shared field.
     */
    private void initMediaConstraints() {
        this.mediaConstraints = new MediaConstraints();
        this.mediaConstraints.ke.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        this.mediaConstraints.ke.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    /**
     * Any exception is reported through postError and then rethrown. On this
     * ScheduledThreadPoolExecutor the rethrow ends only this task, and the executor keeps running.
     */
    private void startPeer(BigInteger _peerId) {
        try {
            initMediaConstraints();
            createPeerIfReady(_peerId);
        } catch (Exception e) {
            e.printStackTrace();
            postError("Failed to create peer connection: " + e.getMessage());
            throw e;
        }
    }

    private void startOffer(BigInteger _peerId, boolean _sendrecv) {
        createOffer(_peerId, _sendrecv);
    }

    /**
     * Rewrites every sendrecv in the incoming SDP to sendonly; for example, a=sendrecv becomes
     * a=sendonly. For RTL signaling it passes host and port to the new description, then applies
     * it through the session's SDP observer. The session must exist. The call is dropped if the
     * session is closed, its connection was cleared or an error was reported.
     */
    private void applyRemoteDescription(BigInteger _peerId, final SessionDescription _sdp) {
        PeerSession peerSession = peers.get(_peerId);
        PeerConnection localPeerConnection = peerSession.peerConnection;
        LocalSdpObserver localSdpObserver = peerSession.sdpObserver;
        if (localPeerConnection == null || peerSession.closed || this.errorReported) {
            Logging.e(TAG, "Drop invoke setRemoteDescription since invalid status.");
        } else {
            String sdpStr = _sdp.end;
            if (!TextUtils.isEmpty(sdpStr) && sdpStr.contains("sendrecv")) {
                sdpStr = sdpStr.replace("sendrecv", "sendonly");
            }

            SessionDescription sd = new SessionDescription(_sdp.sep, sdpStr);
            if (this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_RTL) {
                // The port goes in as its decimal string; for example, 8000 becomes "8000".
                sd.ke(host, port + "");
            }

            Logging.d(
                    TAG,
                    "setRemoteDescription: " + sd.end);
            localPeerConnection.me(localSdpObserver, sd);
        }
    }

    /**
     * Ignores null ids, unknown or closed sessions, and sessions without an audio track. A session
     * only gets that track in handleAddStream.
     */
    private void applyVolume(BigInteger _peerId, double volume) {
        if (peers != null && _peerId != null) {
            PeerSession peerSession = peers.get(_peerId);
            if (peerSession != null && !peerSession.closed && peerSession.audioTrack != null) {
                Logging.d(TAG, "setVolume: " + _peerId + " volume: " + volume);
                peerSession.audioTrack.ke(volume);
            }
        }
    }

    /**
     * Queued so the change is ordered after pending session work. After release() the call is
     * dropped without a log.
     */
    public void setVolume(BigInteger _peerId, double volume){
        synchronized (lock) {
            if (this.executor == null || this.executor.isShutdown()) {
                return;
            }

            this.executor.execute(() -> {
                applyVolume(_peerId, volume);
            });
        }
    }

    /**
     * Close peerConnection.
     */
    public void stopPeerAsync(BigInteger _peerId) {
        // Marks the session closed right away on the caller's thread. Stats polling and queued
        // remote-SDP or volume work then skip it before closePeer runs on the executor. It also
        // cancels the one shared stats schedule, whichever session that schedule polls.
        synchronized (lock) {
            if (this.executor != null && !this.executor.isShutdown()) {
                if (peers != null) {
                    PeerSession peerSession = peers.get(_peerId);
                    if (peerSession != null) {
                        peerSession.closed = true;
                    }
                }

                if (this.statsFuture != null) {
                    Logging.d(TAG, "cancel stats future.");
                    this.statsFuture.cancel(true);
                    this.statsFuture = null;
                }

                this.executor.execute(() -> closePeer(_peerId));
            }
        }
    }

    /**
     * Queued behind any earlier initialize() build task, so the factory is present by the time
     * startPeer checks it.
     */
    public void startPeerAsync(EglBase.Context sharedContext, BigInteger _peerId) {
        synchronized (lock) {
            if (!this.executor.isShutdown()) {
                this.executor.execute(() -> startPeer(_peerId));
            } else {
                Logging.w(TAG, "executor is already shutdown");
            }
        }
    }

    /**
     * The SDP is applied later on the executor. It needs the session created by a startPeerAsync
     * queued earlier for the same id.
     */
    public void setRemoteDescriptionAsync(BigInteger _peerId, final SessionDescription sdp) {
        synchronized (lock) {
            if (!this.executor.isShutdown()) {
                this.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        applyRemoteDescription(_peerId, sdp);
                    }
                });
            } else {
                Logging.w(TAG, "executor is already shutdown");
            }
        }
    }

    /**
     * Under the lock, it stops stats first (cancel, then shutdownNow), unregisters the network
     * observer and releases the collector. It then queues shutdownAll as the executor's last task
     * and shuts the executor down. Work already queued still runs before teardown, but every
     * lock-guarded submitter now sees the shutdown and skips. A second call makes execute throw
     * RejectedExecutionException, which the catch logs.
     */
    public void release() {
        try {
            // Close peer connection.
            synchronized (lock) {
                if (statsExecutor != null) {
                    if (this.statsFuture != null) {
                        Logging.d(TAG, "cancel stats future.");
                        this.statsFuture.cancel(true);
                        this.statsFuture = null;
                    }

                    Logging.d(TAG, "mStatsExecutor.shutdownNow ");
                    statsExecutor.shutdownNow();
                    statsExecutor = null;
                }

                if (this.networkObserver != null) {
                    NetworkMonitor.getInstance().when(this.networkObserver);
                }

                if (this.statsCollector != null) {
                    this.statsCollector.release();
                    this.statsCollector = null;
                }

                this.executor.execute(() -> shutdownAll());
                this.executor.shutdown();
            }
        } catch (Exception e) {
            Logging.d(TAG, "pc close exception:" + e.getMessage());
        }
    }

    public void startOfferAsync(BigInteger peerId, boolean sendRecv) {
        synchronized (lock) {
            if (this.executor.isShutdown()) {
                Logging.w(TAG, "executor is already shutdown");
            } else {
                this.executor.execute(() -> startOffer(peerId, sendRecv));
            }
        }
    }

    /**
     * Replaces any existing schedule with one that first runs after 1000 ms and then every
     * _statsInterval ms on the stats executor. A non-positive interval makes scheduleAtFixedRate
     * throw IllegalArgumentException on the caller's thread.
     */
    public void startStatsReporting(BigInteger _peerId, long _statsInterval) {
        Runnable runnableGetStats = new Runnable() {
            @Override
            public void run() {
                PeerSession peerSession = peers.get(_peerId);
                // A null statsFuture means the schedule was cancelled. A run is also skipped when
                // the session is missing or closed, has neither track yet, or has lost its
                // connection.
                if (statsFuture == null || peerSession == null || peerSession.closed || (peerSession.audioTrack == null && peerSession.videoTrack == null) || peerSession.peerConnection == null) {
                    return;
                }

                // Reports arrive through the observer and are handed to the collector. A false
                // return is only logged, and the run still updates and reports.
                if (!peerSession.peerConnection.ke(new StatsObserver() {
                    @Override
                    public void onComplete(StatsReport[] reports) {
                        if (statsCollector != null) {
                            statsCollector.addReports(reports);
                        }
                    }
                }, null)) {
                    Logging.d(TAG, "get rtc states failure!");
                }

                if (statsCollector != null && !peerSession.closed) {
                    statsCollector.update();
                }

                if (events != null && statsCollector != null) {
                    BRTCStatsReport report = statsCollector.getReport();
                    if (events != null) {
                        events.onStatsReport(report);
                    }
                }
            }
        };

        synchronized (lock) {
            if (this.statsFuture != null) {
                Logging.d(TAG, "cancel stats future.");
                this.statsFuture.cancel(true);
                this.statsFuture = null;
            }

            // After release() the stats executor is null, so no schedule is created.
            if (this.statsExecutor != null && !statsExecutor.isShutdown()) {
                this.statsFuture = this.statsExecutor.scheduleAtFixedRate(runnableGetStats, 1000L, _statsInterval,
                        TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Logs immediately but defers delivery to the executor, so the error callback runs on the
     * executor thread like the other events. After release() the error is only logged.
     */
    private void postError(String msg) {
        Logging.e(TAG, "peer connection error: " + msg);
        if (this.executor == null || this.executor.isShutdown()) {
            Logging.w(TAG, "executor is already shutdown");
        } else {
            this.executor.execute(() -> notifyError(msg));
        }
    }

    /**
     * Only the first error reaches events. The flag stays set until initialize or a factory build
     * clears it.
     */
    private void notifyError(String msg) {
        if (!this.errorReported) {
            this.events.onPeerConnectionError(msg);
            this.errorReported = true;
        }
    }

    /**
     * These setters only store values. Settings read during the factory build take effect on the
     * next initialize. Host, port and signaling mode apply to the next connection created or offer
     * made.
     */
    public void setForceSoftwareDecoder(boolean open) {
        this.forceSoftwareDecoder = open;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * In mini-SDP mode with no host yet, the host is taken from the URL's host part, without the
     * port. setSignalingMode must come first; in other modes, or when a host is already set, the
     * host stays as it is.
     */
    public void setSignalingUrl(String url) {
        this.signalingUrl = url;
        if (this.signalingMode == BRTCPlayerParameters.SignalingMode.UDP_MINISDP && TextUtils.isEmpty(this.host)) {
            this.host = Uri.parse(url).getHost();
        }
    }

    public void setSignalingMode(BRTCPlayerParameters.SignalingMode mode) {
        this.signalingMode = mode;
    }

    public void setExternalLib(boolean open, String path) {
        this.externalLibEnabled = open;
        this.externalLibPath = path;
    }

    public void setVideoDump(boolean videoDump) {
        this.videoDump = videoDump;
    }

    /**
     * Stats timings reach the collector only when initialize first creates it.
     */
    public void setStatsTimeoutMs(int ms) {
        this.statsTimeoutMs = ms;
    }

    public void setStatsIntervalMs(int ms) {
        this.statsIntervalMs = ms;
    }

    public void setSampleWindowMs(int ms) {
        this.sampleWindowMs = ms;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public void setBFrameEnabled(boolean _enable) {
        this.bFrameEnabled = _enable;
    }

    public void setSilentStart(boolean enabled) {
        this.silentStart = enabled;
    }

    public void setBaseDelay(int ms) {
        this.baseDelay = ms;
    }

    public void setVerboseLogging(boolean enable) {
        this.verboseLogging = enable;
    }

    public void setSpsPpsKeyframe(boolean enable) {
        this.spsPpsKeyframe = enable;
    }

    public void setUseDefaultNetwork(boolean useDefault) {
        this.useDefaultNetwork = useDefault;
    }

    /**
     * One per session. It receives create and set results for its connection and re-posts the
     * success paths onto the executor. The first created description is stored as local. A later
     * one sets updatePending, so the next set completion with a remote description present is
     * reported as an update. unbind clears only the connection, which the success paths check.
     */
    public class LocalSdpObserver implements SdpObserver {
        private PeerConnection peerConnection;
        private LocalSdpObserver sdpObserver;
        private volatile boolean updatePending;
        private BigInteger peerId;
        private SessionDescription localDescription;

        public void bind(PeerSession _peerSession) {
            this.peerConnection = _peerSession.peerConnection;
            // This is the session's own SDP observer, that is, this object, which is passed back
            // into the set-local call.
            this.sdpObserver = _peerSession.sdpObserver;
            this.peerId = _peerSession.peerId;
        }

        public void unbind() {
            this.peerConnection = null;
        }

        /**
         * Runs on the executor and skips if this observer was unbound in the meantime or an error
         * was reported.
         */
        private void applyLocalDescription(SessionDescription desc) {
            if (this.peerConnection != null && !PeerConnectionClient.this.errorReported) {
                Logging.d(TAG, "Set local SDP from " + desc.sep + " description:" + desc.end);
                this.peerConnection.ke(this.sdpObserver, desc);
            }
        }

        /**
         * With a remote description present, a pending update raises onLocalDescription once and
         * clears the flag; otherwise the completion is taken as the remote description being set,
         * and it only logs. The high-profile flag is true only when the local SDP text contains
         * profile-level-id=640c1f.
         */
        private void handleSetSuccess() {
            if (this.peerConnection != null && !PeerConnectionClient.this.errorReported) {
                // No remote description yet, so this completes setting the local one.
                if (this.peerConnection.mer() == null) {
                    Logging.d(TAG, "Local SDP set successfully");
                    boolean isH264HighProfile = this.localDescription.end.contains("profile-level-id=640c1f");
                    PeerConnectionClient.this.events.onLocalDescription(this.localDescription, this.peerId, isH264HighProfile);
                    return;
                }
                if (this.updatePending) {
                    Logging.d(TAG, "Local SDP update successfully");
                    boolean isH264HighProfile = this.localDescription.end.contains("profile-level-id=640c1f");
                    PeerConnectionClient.this.events.onLocalDescription(this.localDescription, this.peerId, isH264HighProfile);
                    this.updatePending = false;
                    return;
                }
                Logging.d(TAG, "Remote SDP set successfully");
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription origSdp) {
            Logging.d(TAG, "SDP on create success");
            String sdpDescription = origSdp.end;

            SessionDescription sdp = new SessionDescription(origSdp.sep, sdpDescription);

            if (this.localDescription != null) {
                this.updatePending = true;
            }

            this.localDescription = sdp;
            // The check and the submit run under the client lock, so release() cannot shut the
            // executor down between them.
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> applyLocalDescription(sdp));
                } else {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                }
            }
        }

        @Override
        public void onSetSuccess() {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> handleSetSuccess());
                } else {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                }
            }
        }

        /**
         * Failures go straight to postError, even after unbind. Once delivered, errorReported
         * stops further SDP work.
         */
        @Override
        public void onCreateFailure(final String error) {
            synchronized (PeerConnectionClient.this.lock) {
                PeerConnectionClient.this.postError("createSDP error: " + error);
            }
        }

        @Override
        public void onSetFailure(final String error) {
            synchronized (PeerConnectionClient.this.lock) {
                PeerConnectionClient.this.postError("setSDP error: " + error);
            }
        }
    }

    /**
     * One per session. Most library callbacks take the lock, check that the connection is still
     * bound and the executor is running, then queue a handler on the executor; the empty callbacks
     * are ignored. bind must run after the session's connection is set, because it copies it.
     */
    public class PeerConnectionObserver implements PeerConnection.Observer {
        private PeerSession session;
        private PeerConnection peerConnection;
        private RtpReceiver.Observer firstPacketObserver;

        private void handleCandidateIp(String str) {
            PeerConnectionClient.this.events.onCandidateIp(str);
        }

        private void notifyIceSessionCreated(String desc) {
            PeerConnectionClient.this.events.onIceSessionCreated(desc);
        }

        private void handleRtlAnswerSdp(String answerSdp) {
            PeerConnectionClient.this.events.onRtlAnswerSdp(answerSdp);
        }

        /**
         * On CONNECTED, it attaches the first-packet observer to each receiver in the list from
         * sum(), raises onIceConnected and restarts stats polling for this session. DISCONNECTED
         * and FAILED only raise their events, and other states only log. It returns early once
         * unbound.
         */
        private void handleIceConnectionState(PeerConnection.IceConnectionState state) {
            Logging.d(TAG, "IceConnectionState: " + state);
            if (this.peerConnection == null) {
                return;
            }
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                List<RtpReceiver> rtpSenderList = this.peerConnection.sum();
                for (Iterator<RtpReceiver> iter = rtpSenderList.iterator(); iter.hasNext(); ) {
                    // 判断有音频还是视频数据传过来, 以及获取传过来的第一个包
                    RtpReceiver next = iter.next();
                    // Null after unbind, so a late CONNECTED attaches nothing.
                    if (this.firstPacketObserver != null) {
                        next.ke(this.firstPacketObserver);
                    }
                }

                PeerConnectionClient.this.events.onIceConnected();
                // Each CONNECTED transition, from any session, replaces the single stats schedule
                // with one for this session at sampleWindowMs.
                PeerConnectionClient.this.startStatsReporting(this.session.peerId, sampleWindowMs);
            } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                PeerConnectionClient.this.events.onIceDisconnected();
            } else if (state == PeerConnection.IceConnectionState.FAILED) {
                PeerConnectionClient.this.events.onIceFailed();
            }
        }

        /**
         * The observer created here raises onFirstPacketReceived for each media type, and for
         * audio also onFirstAudioFramePlayout. It is attached only when ICE reaches CONNECTED.
         */
        public void bind(PeerSession _peerSession) {
            this.session = _peerSession;
            this.peerConnection = _peerSession.peerConnection;
            this.firstPacketObserver = new RtpReceiver.Observer() {
                @Override
                public void onFirstPacketReceived(MediaStreamTrack.MediaType kind) {
                    Logging.d(PeerConnectionClient.TAG, "First rtp packet received " + kind.toString());
                    if (PeerConnectionClient.this.events != null) {
                        PeerConnectionClient.this.events.onFirstPacketReceived(kind);
                        if (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                            PeerConnectionClient.this.events.onFirstAudioFramePlayout();
                        }
                    }
                }
            };
        }

        /**
         * Clears only the client-wide latest tracks; the session's own audio and video track
         * fields stay set.
         */
        private void clearTracks() {
            PeerConnectionClient.this.remoteVideoTrack = null;
            PeerConnectionClient.this.remoteAudioTrack = null;
        }

        /**
         * Future callbacks fail the bound check and are dropped. Of the handlers already queued,
         * only the ICE-state and add-stream handlers recheck the connection.
         */
        public void unbind() {
            this.peerConnection = null;
            this.firstPacketObserver = null;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> handleIceConnectionState(newState));
                } else {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                }
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
        }

        /**
         * The local IP is passed on to events as onCandidateIp.
         */
        @Override
        public void onCandidateMock(final String localIp) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> handleCandidateIp(localIp));
                } else {
                    Logging.w(TAG, "executor is already shutdown");
                }
            }
        }

        @Override
        public void onIceSessionCreated(String desc) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> notifyIceSessionCreated(desc));
                } else {
                    Logging.w(TAG, "executor is already shutdown");
                }
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onIceSessionMtuCheckResult(final boolean success) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> handleMtuCheck(success));
                } else {
                    Logging.w(TAG, "executor is already shutdown");
                }
            }
        }

        private void handleMtuCheck(final boolean success) {
            if (!success) {
                PeerConnectionClient.this.events.onIceSessionMtuCheckFailed();
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> handleAddStream(stream));
                } else {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                }
            }
        }

        /**
         * A track is taken only when the stream has exactly one of that kind. For example, two
         * audio tracks leave the audio track unset yet still report hasAudio true. A single video
         * track gets ke(true), is stored on the session and triggers onRemoteRender with an empty
         * ssrc. onRemoteStreamStats then reports which kinds are present, keyed by the session's
         * peer id.
         */
        private void handleAddStream(MediaStream stream) {
            if (this.peerConnection != null && !PeerConnectionClient.this.errorReported) {
                Logging.d(TAG, "=========== onAddStream ==========");
                if (stream.ke.size() == 1) {
                    PeerConnectionClient.this.remoteAudioTrack = stream.ke.get(0);
                    this.session.audioTrack = PeerConnectionClient.this.remoteAudioTrack;
                }

                if (stream.me.size() == 1) {
                    PeerConnectionClient.this.remoteVideoTrack = stream.me.get(0);
                    PeerConnectionClient.this.remoteVideoTrack.ke(true);
                    this.session.videoTrack = PeerConnectionClient.this.remoteVideoTrack;
                    PeerConnectionClient.this.events.onRemoteRender(this.session, "");
                }

                boolean hasVideo = stream.me.size() == 0 ? false : true;
                boolean hasAudio = stream.ke.size() == 0 ? false : true;
                PeerConnectionClient.this.events.onRemoteStreamStats(hasVideo, hasAudio, this.session.peerId);
            }
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> clearTracks());
                } else {
                    Logging.w(TAG, "pc is closed or executor is already shutdown.");
                }
            }
        }

        @Override
        public void onDataChannel(DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        }

        /**
         * The RTL answer is forwarded to events as raw text; nothing here applies it to the
         * connection.
         */
        @Override
        public void onRtlAnswerSdp(final String answerSdp) {
            synchronized (PeerConnectionClient.this.lock) {
                if (this.peerConnection != null && !PeerConnectionClient.this.executor.isShutdown()) {
                    PeerConnectionClient.this.executor.execute(() -> handleRtlAnswerSdp(answerSdp));
                } else {
                    Logging.w(TAG, "executor is already shutdown");
                }
            }
        }
    }
}
