/*
 * Drives one peer connection in either the publisher or the subscriber role and turns its
 * callbacks into PeerConnectionEvents. initialize() must run first: it stores the task executor,
 * creates the stats timer and the peer connection, and most later work is queued on that executor.
 * Publishers create an offer whose create and set results flow through the publisher observer.
 * Subscribers set the remote offer and then create an answer through SubscriberObserver. The flags
 * isDestroyed, hasError, settingSdp and sourceFrom are shared by these paths, and dispose()
 * releases data channels, the peer connection and the native helper on the executor.
 */
package com.baidu.rtc;

import app.util.CommonUtils;

import com.baidu.rtc.base.util.TaskExecutor;
import com.baidu.rtc.listener.DataChannelListener;
import com.baidu.rtc.listener.PeerConnectionEvents;
import com.baidu.rtc.logreport.LogEvent;
import com.baidu.rtc.logreport.LogManager;
import com.baidu.rtc.logreport.LogReporter;
import com.baidu.rtc.model.TransceiverInfo;
import com.baidu.rtc.model.data.PeerClientData;
import com.baidu.rtc.model.data.RtcFeatureConfig;
import com.baidu.rtc.model.data.SChannelData;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.baidu.rtc.ndk.NdkPhoenix;
import com.quavito.AudioTrack;
import com.quavito.DataChannel;
import com.quavito.IceCandidate;
import com.quavito.Logging;
import com.quavito.MediaConstraints;
import com.quavito.MediaStream;
import com.quavito.MediaStreamTrack;
import com.quavito.PeerConnection;
import com.quavito.PeerConnectionFactory;
import com.quavito.RTCStats;
import com.quavito.RTCStatsCollectorCallback;
import com.quavito.RTCStatsReport;
import com.quavito.RtpParameters;
import com.quavito.RtpReceiver;
import com.quavito.RtpSender;
import com.quavito.RtpTransceiver;
import com.quavito.SdpObserver;
import com.quavito.SessionDescription;
import com.quavito.StatsReport;
import com.quavito.VideoTrack;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

/**
 * Passed as the observer when the peer connection is created in initialize(), so its callbacks
 * arrive here and most of them hand their work to taskExecutor.
 */
public class JanusConnection implements PeerConnection.Observer {

    private static final String TAG = "brtc_peerConnection";
    /**
     * Constant true, so every ENABLED-guarded debug log is emitted.
     */
    private static final boolean ENABLED = true;

    private final boolean isPublisher;
    /**
     * Set true when an offer or answer is started, and cleared only after the publisher or
     * subscriber local set succeeds.
     */
    private boolean settingSdp;
    private static final int MS_PER_SECOND = 1000;
    /**
     * volatile because executor tasks, timer tasks and peer connection callbacks all read it. Only
     * dispose() writes it, and it never returns to false.
     */
    private volatile boolean isDestroyed = false;
    private DataChannelManager dataChannelManager = new DataChannelManager();
    private StatsCollector statsCollector = new StatsCollector();
    private RtcFeatureConfig featureConfig;
    /**
     * Written by onIceConnectionChange before its task is queued. StatsCollector polls only while
     * it is CONNECTED or COMPLETED.
     */
    private PeerConnection.IceConnectionState iceState = PeerConnection.IceConnectionState.NEW;
    /**
     * Records which screen-share callback the next SDP outcome should answer. It is set by
     * setSourceType and reset to NONE after a successful publisher or subscriber local set.
     */
    private int sourceFrom = SourceFrom.NONE;
    /**
     * Set by reportError and never cleared, so checkClosedOrError treats the connection as
     * unusable from then on.
     */
    private boolean hasError = false;
    public RtpSender cameraSender = null;
    /**
     * Assigned by getTransceiverInfos when it finds the screen sender; setScreenBitrate applies
     * bitrates to it.
     */
    public RtpSender screenSender = null;

    /**
     * This map and the audio one are filled by onTrack, keyed by transceiver mid, and only on
     * subscriber connections.
     */
    public ConcurrentHashMap<String, VideoTrack> remoteVideoTracks = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, AudioTrack> remoteAudioTracks = new ConcurrentHashMap<>();
    // mid -> ssrc
    public ConcurrentHashMap<String, String> remoteSsrcs = new ConcurrentHashMap<>();
    public ConcurrentHashMap<String, Integer> trackBitrates = new ConcurrentHashMap<>();

    public PeerConnection peerConnection;
    public PeerConnectionEvents eventListener;
    public PeerClientData clientData;
    private PeerConnection.RTCConfiguration rtcConfig;
    /**
     * Created in initialize() and cancelled and nulled by dispose(). StatsCollector.start
     * schedules nothing while it is null.
     */
    private Timer statsTimer;
    /**
     * Native helper that parses and mocks SDP text. It is initialized in initialize() and
     * destroyed and nulled on the executor by dispose().
     */
    private NdkPhoenix phoenix = new NdkPhoenix();

    /**
     * One publisher observer serves every createOffer call, so its status, description and timer
     * always reflect the latest offer.
     */
    private SdpObserverImpl publisherObserver =
            new JanusConnection$PublisherObserver(this, SdpObserverImpl.ActionType.CREATE_OFFER_TYPE);
    /**
     * Also a single instance; it observes both createAnswer and the later local set of that
     * answer.
     */
    private SubscriberObserver subscriberObserver = new SubscriberObserver();
    public TaskExecutor taskExecutor;
    public BigInteger peerId;

    public static final BigInteger VALUE_100 = new BigInteger("100");
    public static final BigInteger VALUE_200 = new BigInteger("200");

    /**
     * Keeps reportError to at most one onPeerConnectionError, unless setReported clears it.
     */
    private boolean reported = false;
    /**
     * Messages from the native helper are only logged.
     */
    private NdkPhoenix.NativeCallback nativeCallback = new NdkPhoenix.NativeCallback() {
        @Override
        public void onMessage(String message) {
            if (ENABLED) {
                Logging.d(TAG, describe() + " onMessage" + message);
            }
        }
    };

    /**
     * Only records the role and the configuration; nothing else works until initialize() has run.
     */
    public JanusConnection(boolean isPublisher, RtcFeatureConfig featureConfig) {
        this.isPublisher = isPublisher;
        this.featureConfig = featureConfig;
    }

    /**
     * Wall-clock stopwatch. Each elapsedMs() call returns the interval and restarts it, so callers
     * reset it by calling it and ignoring the result.
     */
    public static class ElapsedTimer {
        public long startMs = 0;

        public ElapsedTimer() {
            startMs = System.currentTimeMillis();
        }

        /** Returns the time since the last call (or creation) and restarts the measurement. */
        public long elapsedMs() {
            long now = System.currentTimeMillis();
            long elapsed = now - startMs;
            startMs = now;

            return elapsed;
        }
    }

    /**
     * Base SdpObserver. Each callback records a status and the description or error, logs it, and
     * then runs onSuccess or onFailure if one is set. Subclasses call super first, so these fields
     * are filled before their own logic reads them.
     */
    public static class SdpObserverImpl implements SdpObserver {
        @Retention(RetentionPolicy.SOURCE)
        public @interface ActionType {
            int NULL_TYPE = 0;
            int CREATE_OFFER_TYPE = 1;
            int CREATE_ANSWER_TYPE = 2;
            int SET_LOCAL_TYPE = 3;
            int SET_REMOTE_TYPE = 4;
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface Status {
            int NULL_STATUS = 0;
            int CREATE_OFFER_ANSWER = 1;
            int CREATE_OFFER_ANSWER_SUCC = 2;
            int CREATE_OFFER_ANSWER_FAIL = 3;
            int SET_OFFER_ANSWER = 4;
            int SET_OFFER_ANSWER_SUCC = 5;
            int SET_OFFER_ANSWER_FAIL = 6;
        }

        public SessionDescription description;
        public String createError;
        public String setError;
        public ElapsedTimer timer = new ElapsedTimer();
        public int status = Status.NULL_STATUS;
        public int action;

        public Runnable onSuccess;
        public Runnable onFailure;

        public SdpObserverImpl(int action) {
            this.action = action;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            this.description = description;
            status = Status.CREATE_OFFER_ANSWER_SUCC;
            Logging.d(TAG, "action:" + action + ",status:" + status + ", onCreateSuccess");
            runCallback(onSuccess);
        }

        @Override
        public void onSetSuccess() {
            status = Status.SET_OFFER_ANSWER_SUCC;
            Logging.d(TAG, "action:" + action + ",status:" + status + ", onSetSuccess");
            runCallback(onSuccess);
        }

        @Override
        public void onCreateFailure(String error) {
            status = Status.CREATE_OFFER_ANSWER_FAIL;
            this.createError = error;
            Logging.w(TAG, "action:" + action + ",status:" + status + ", onCreateFailure");
            runCallback(onFailure);
        }

        @Override
        public void onSetFailure(String error) {
            status = Status.SET_OFFER_ANSWER_FAIL;
            this.setError = error;
            Logging.w(TAG, "action:" + action + ",status:" + status + ", onSetFailure");
            runCallback(onFailure);
        }

        /**
         * Exceptions from the callback are printed and swallowed, so they never escape the
         * SdpObserver method that triggered them.
         */
        private void runCallback(Runnable runnable) {
            try {
                if (runnable != null) {
                    runnable.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True from createOffer, createOfferOnly or createAnswer until a publisher or subscriber
     * local-set success clears it.
     */
    public boolean isSettingSdp() {
        return settingSdp;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceFrom {
        int NONE = 0;
        int SHARE_SCREEN_START = 1;
        int SHARE_SCREEN_STOP = 2;
    }

    /**
     * Peer connection statistics collector.
     */
    public class StatsCollector implements RTCStatsCollectorCallback {
        /**
         * Stats types wanted by callers, kept without duplicates. It is guarded by lock together
         * with lastReport.
         */
        private final ArrayList<RtcEngine.StatsEventType> events = new ArrayList<>();
        private TimerTask statsTask;
        private volatile boolean stopped = false;
        /**
         * Latest converted report from onStatsDelivered. onTimer passes this to the listener, not
         * the report it has just requested.
         */
        private StatsReport[] lastReport = null;
        private final Object lock = new Object();
        /**
         * inCallCount counts requests and outCallCount counts deliveries, and while they differ a
         * request is outstanding and onTimer skips. For example, after three requests and two
         * deliveries (3 against 2), the next tick returns without asking again.
         */
        private volatile long inCallCount = 0;
        private volatile long outCallCount = 0;

        /**
         * Removing before adding keeps one entry per type and moves a re-added type to the end of
         * the list.
         */
        public void addEvent(RtcEngine.StatsEventType eventType) {
            synchronized (lock) {
                events.remove(eventType);
                events.add(eventType);
                if (ENABLED) {
                    Logging.d(TAG, "PeerStat add type:" + eventType + JanusConnection.this.describe());
                }
            }
        }

        public void removeEvent(RtcEngine.StatsEventType eventType) {
            synchronized (lock) {
                events.remove(eventType);
                if (ENABLED) {
                    Logging.d(TAG, "PeerStat remove type:" + eventType + JanusConnection.this.describe());
                }
            }
        }

        /**
         * stopped is set before cancelling, so a tick that is already queued finds it set and does
         * nothing.
         */
        public void stop() {
            stopped = true;
            if (statsTask != null) {
                statsTask.cancel();
            }
            if (ENABLED) {
                Logging.d(TAG, "PeerStat timer stop " + JanusConnection.this.describe());
            }
        }

        /**
         * Each call replaces the previous task, so all registered types share the interval of the
         * latest start. The first tick comes 100 ms after scheduling. A timer tick only queues
         * onTimer on the executor, and only while the executor runs and the collector is not
         * stopped.
         */
        public void start(final int periodMs) {
            stopped = false;
            if (statsTask != null) {
                statsTask.cancel();
            }
            statsTask = new TimerTask() {
                @Override
                public void run() {
                    if (!taskExecutor.isShutdown() && !stopped) {
                        taskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                StatsCollector.this.onTimer();
                            }
                        });
                    }
                }
            };

            // statsTimer is null before initialize() and after dispose(), and then nothing is
            // scheduled. Timer.schedule throws for a period that is not positive, and
            // startStatsTimer catches that.
            if (statsTimer != null) {
                //schedule update task
                statsTimer.schedule(statsTask, 100, periodMs);
                if (ENABLED) {
                    Logging.d(TAG, "PeerStat schedule task:" + periodMs + describe());
                }
            }
        }

        /**
         * Runs on the executor. It passes this collector to peerConnection.ke as the stats
         * callback, then reports the previously delivered report with a copy of the event types.
         * The very first tick therefore reports nothing, because lastReport is still null.
         */
        private void onTimer() {
            if (peerConnection == null
                    || taskExecutor.isShutdown()
                    || isDestroyed
                    || stopped) {
                return;
            }
            // Only the CONNECTED and COMPLETED ICE states are polled; any other state skips the
            // tick without touching the counters.
            if (iceState != PeerConnection.IceConnectionState.COMPLETED
                    && iceState != PeerConnection.IceConnectionState.CONNECTED) {
                if (ENABLED) {
                    Logging.d(TAG, "PeerStat onTimer skip, isDestroy:" + isDestroyed
                            + ", isStop:" + stopped
                            + ", iceState:" + iceState);
                }
                return;
            }

            if (peerConnection == null
                    || statsTimer == null) {
                return;
            }
            if (ENABLED) {
                Logging.d(TAG, "PeerStat onTimer:" + statsTimer + describe()
                        + ",iceState:" + iceState + ",inCall:" + inCallCount + ",outCall:" + outCallCount);
            }

            // a previous stats request has not been delivered yet
            if (inCallCount != outCallCount) {
                if (ENABLED) {
                    Logging.d(TAG, "PeerStat onTimer skip, inCall:" + inCallCount + ",outCall:" + outCallCount);
                }
                return;
            }
            // Incremented before the call, so a delivery that arrives at once still brings the two
            // counters back to equal.
            inCallCount++;
            peerConnection.ke(this);
            //gen update event.
            StatsReport[] reports;
            ArrayList<RtcEngine.StatsEventType> typeList;
            // The report and a copy of the type list are both taken under lock, so the listener
            // call below runs without holding it.
            synchronized (lock) {
                // Nothing is sent while no report has arrived or no type is registered, although
                // the request above has already been made.
                if (lastReport == null || events.size() == 0) {
                    return;
                }

                reports = lastReport;
                typeList = new ArrayList<>(events);
            }

            if (eventListener != null && !stopped && !isDestroyed) {
                try {
                    Logging.d(TAG, "onPeerConnectionStatsReady schedule onTimer" + describe());
                    eventListener.onPeerConnectionStatsReady(reports, peerId, typeList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The delivery is always counted, so the in and out counts match again. The report itself
         * is stored only while the collector is neither stopped nor destroyed.
         */
        @Override
        public void onStatsDelivered(RTCStatsReport report) {
            outCallCount++;
            if (!isDestroyed && !stopped) {
                synchronized (lock) {
                    lastReport = JanusConnection.this.toStatsReports(report);
                }
            }
        }
    }

    /**
     * Holds the named data channels. Which ones exist depends on isPublisher and
     * signalingOverDataChannel; unused slots stay null. listeners is a copy-on-write set, so it
     * can be iterated while other threads change it.
     */
    public class DataChannelManager {
        private Set<DataChannelListener> listeners = new CopyOnWriteArraySet<>();
        private DataChannel publisherBroadcast;
        private DataChannel subscriberBroadcast;
        private DataChannel p2pMessage;
        private DataChannel clientMessage;
        private DataChannel unreliableMessage;
        private DataChannel publisherSignal;
        private DataChannel subscriberSignal;
        private DataChannel subscriberUnreliable;
        private DataChannel p2pEvent;
        /**
         * Set by the first createChannels call, so later calls create nothing.
         */
        private boolean started = false;

        /**
         * In signaling-over-data-channel mode the data goes out on clientMessage, and otherwise on
         * p2pMessage. A null slot returns false; for example, a subscriber never creates either
         * channel, so it always gets false.
         */
        public boolean sendData(ByteBuffer buffer, boolean isBinary) {
            DataChannel channel;
            boolean ret = false;
            if (featureConfig.signalingOverDataChannel) {
                channel = clientMessage;
                if (channel != null) {
                    DataChannel.Buffer message = new DataChannel.Buffer(buffer, isBinary);
                    ret = channel.ke(message);
                    if (ENABLED) {
                        Logging.d(TAG, "DataChannelInner, sendData:" + buffer.toString() + ", ret:" + ret);
                    }
                }
            } else {
                channel = p2pMessage;
                if (channel != null) {
                    DataChannel.Buffer message = new DataChannel.Buffer(buffer, isBinary);
                    ret = channel.ke(message);
                    if (ENABLED) {
                        Logging.d(TAG, "DataChannelInner, sendData:" + buffer.toString() + ", ret:" + ret);
                    }
                }
            }

            return ret;
        }

        /**
         * Runs each listener's onIceConnectState on the caller's thread. In this class only
         * onIceConnectionChange calls it, and only in signaling-over-data-channel mode.
         */
        public void notifyIceState(PeerConnection.IceConnectionState state, BigInteger peerId) {
            for (DataChannelListener listener : listeners) {
                listener.onIceConnectState(state, peerId);
            }
        }

        /**
         * A newly added listener at once gets onOpen for all nine slots with ids 1 to 9, including
         * null for channels never created. This replay happens only in signaling-over-data-channel
         * mode and only when the listener is first registered.
         */
        public void addListener(DataChannelListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                if (ENABLED) {
                    Logging.d(TAG, "DataChannelInner, addListener:" + listener + describe());
                }
                if (listener != null && featureConfig.signalingOverDataChannel) {
                    listener.onOpen(p2pMessage, 1);
                    listener.onOpen(clientMessage, 2);
                    listener.onOpen(unreliableMessage, 3);
                    listener.onOpen(publisherSignal, 5);
                    listener.onOpen(p2pEvent, 6);
                    listener.onOpen(publisherBroadcast, 4);
                    listener.onOpen(subscriberSignal, 7);
                    listener.onOpen(subscriberUnreliable, 8);
                    listener.onOpen(subscriberBroadcast, 9);
                }
            }
        }

        private Set getListeners() {
            return listeners;
        }

        /**
         * Needs peerConnection, so createChannels must follow initialize(). The observer
         * registered here logs state changes and passes each incoming message to every listener.
         */
        private DataChannel createChannel(String name, DataChannel.Init init) {
            final DataChannel channel = peerConnection.ke(name, init);
            if (ENABLED) {
                Logging.d(TAG, "createDataChannel " + channel + describe());
            }
            channel.ke(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long l) {
                    if (ENABLED) {
                        Logging.d(TAG, "Data channel buffered amount changed: " +
                                channel.end() + ": " + channel.sum());
                    }
                }

                @Override
                public void onStateChange() {
                    if (ENABLED) {
                        Logging.d(TAG, "Data channel state changed:" +
                                channel.end() + ": " + channel.sum());
                    }
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    JanusConnection.this.sendBuffer(buffer.ke);
                    if (ENABLED) {
                        Logging.d(TAG, "DataChannel onMessage, length:" + buffer.ke.remaining());
                    }
                    // The buffer is rewound after each listener, so the next one and onRemoteData
                    // below read it from position 0. The cast to java.nio.Buffer binds the call to
                    // the rewind method that every Java version has.
                    for (DataChannelListener listener : (Set<DataChannelListener>) getListeners()) {
                        listener.onMessage(buffer.ke, peerId);
                        ((Buffer) buffer.ke).rewind();
                    }
                    // Outside signaling-over-data-channel mode, the main event listener also
                    // receives the payload.
                    if (!featureConfig.signalingOverDataChannel) {
                        PeerConnectionEvents listener = JanusConnection.this.eventListener;
                        if (listener != null) {
                            listener.onRemoteData(buffer.ke);
                        }
                    }
                }
            });

            return channel;
        }

        /**
         * Every non-null slot gets up() and is set to null, so a repeated call does nothing more
         * to the channels. All listeners are removed as well.
         */
        public void closeChannels() {
            if (publisherSignal != null) {
                publisherSignal.up();
                publisherSignal = null;
            }
            if (p2pEvent != null) {
                p2pEvent.up();
                p2pEvent = null;
            }
            if (publisherBroadcast != null) {
                publisherBroadcast.up();
                publisherBroadcast = null;
            }
            if (p2pMessage != null) {
                p2pMessage.up();
                p2pMessage = null;
            }
            if (clientMessage != null) {
                clientMessage.up();
                clientMessage = null;
            }
            if (unreliableMessage != null) {
                unreliableMessage.up();
                unreliableMessage = null;
            }
            if (subscriberSignal != null) {
                subscriberSignal.up();
                subscriberSignal = null;
            }
            if (subscriberUnreliable != null) {
                subscriberUnreliable.up();
                subscriberUnreliable = null;
            }
            if (subscriberBroadcast != null) {
                subscriberBroadcast.up();
                subscriberBroadcast = null;
            }

            listeners.clear();
        }

        /**
         * Used for channels the remote side opens through onDataChannel. Messages are passed on as
         * in createChannel, but the channel is not stored in any slot, so sendData never uses it.
         */
        public void bindObserver(final DataChannel channel) {
            channel.ke(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long l) {
                    if (ENABLED) {
                        Logging.d(TAG, "Data channel buffered amount changed: " +
                                channel.end() + ": " + channel.sum());
                    }
                }

                @Override
                public void onStateChange() {
                    if (ENABLED) {
                        Logging.d(TAG, "Data channel onStateChange: " +
                                channel.end() + ": " + channel.sum());
                    }
                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    JanusConnection.this.sendBuffer(buffer.ke);
                    if (ENABLED) {
                        Logging.d(TAG, "DataChannel onMessage, length:" + buffer.ke.remaining());
                    }
                    for (DataChannelListener listener : (Set<DataChannelListener>) getListeners()) {
                        listener.onMessage(buffer.ke, peerId);
                        ((Buffer) buffer.ke).rewind();
                    }

                    if (!featureConfig.signalingOverDataChannel) {
                        PeerConnectionEvents listener = JanusConnection.this.eventListener;
                        if (listener != null) {
                            listener.onRemoteData(buffer.ke);
                        }
                    }
                }
            });
        }

        /**
         * Publishers always get the p2p, client and unreliable message channels. In
         * signaling-over-data-channel mode, publishers also get broadcast, signal and p2p event
         * channels, and subscribers get signal, unreliable and broadcast channels; otherwise a
         * subscriber gets none. Broadcast and unreliable channels use the init with ke false and
         * up 10.
         */
        public void createChannels() {
            if (!started) {
                started = true;
                DataChannel.Init init = new DataChannel.Init();
                DataChannel.Init unreliableInit = new DataChannel.Init();
                unreliableInit.ke = false;
                unreliableInit.up = 10;

                if (isPublisher) {
                    p2pMessage = createChannel("BRTC_CLIENT_P2P_MESSAGE", init);
                    clientMessage = createChannel("BRTC_CLIENT_MESSAGE", init);
                    unreliableMessage = createChannel("BRTC_CLIENT_UNRELIABLE_MESSAGE", unreliableInit);
                }

                if (featureConfig.signalingOverDataChannel) {
                    if (isPublisher) {
                        publisherBroadcast = createChannel("BRTC_CLIENT_BROADCAST_EVENT", unreliableInit);
                        publisherSignal = createChannel("BRTC_CLIENT_SIGNAL", init);
                        p2pEvent = createChannel("BRTC_CLIENT_P2P_EVENT", init);
                    } else {
                        subscriberSignal = createChannel("BRTC_CLIENT_SIGNAL", init);
                        subscriberUnreliable = createChannel("BRTC_CLIENT_UNRELIABLE_MESSAGE", unreliableInit);
                        subscriberBroadcast = createChannel("BRTC_CLIENT_BROADCAST_EVENT", unreliableInit);
                    }
                }
            }
        }
    }

    /**
     * hasError is set on the calling thread, so checkClosedOrError fails at once, while the
     * listener is told on the executor. The reported flag keeps this to one onPeerConnectionError,
     * and nothing is queued once the executor is shut down.
     */
    private void reportError(final String errorMessage) {
        Logging.e(TAG, "PeerConnection error: " + errorMessage);
        hasError = true;
        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, "reportError executor is already shutdown");
            return;
        }

        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionEvents listener = eventListener;
                if (!reported && listener != null) {
                    listener.onPeerConnectionError(peerId, errorMessage);
                    reported = true;
                }
            }
        });
    }

    /**
     * Hands subscriberObserver and the constraints to peerConnection.ke, and
     * SubscriberObserver.onCreateSuccess continues the flow. It does nothing before initialize()
     * or after dispose() has cleared peerConnection.
     */
    private void createAnswer(MediaConstraints mediaConstraints) {
        if (peerConnection != null) {
            settingSdp = true;
            peerConnection.ke(subscriberObserver, mediaConstraints);
        }
    }

    /**
     * Returns true, which tells the caller to stop, when the peer connection is missing, an error
     * was reported, the connection is destroyed, or clientData matches state 8. Every caller
     * returns early on true.
     */
    private boolean checkClosedOrError() {
        if (peerConnection != null && !hasError && !isDestroyed) {
            if (clientData != null && clientData.matchesState(8)) {
                StringBuilder tmp = new StringBuilder("checkIsCloseOrError <fail>, ").append(describe())
                        .append(",mClientState:");
                Logging.d(TAG, tmp.append(clientData.clientState).toString());
                return true;
            }
            return false;
        }
        if (ENABLED) {
            Logging.d(TAG, "checkIsCloseOrError <fail>, " + describe()
                    + " error:" + hasError
                    + ",isDestroy:" + isDestroyed);
        }
        return true;
    }

    /**
     * Builds audio options from featureConfig and passes them with the configured codecs to
     * SdpUtils.mungeSdp, keeping the original sep. highRate needs CBR and a bitrate of at least
     * 32: CBR at 32 sets it, while CBR at 24 or VBR at 64 does not. maxBitrate is set only for a
     * positive maxPlaybackRate.
     */
    private SessionDescription rewriteSdp(SessionDescription sessionDescription) {
        String desc = sessionDescription.end;

        SdpUtils.SdpOptions params = new SdpUtils.SdpOptions();
        params.cbr = featureConfig.audioBitrateMode == RtcParameterSettings.RtcAudioBitrateMode.RTC_AUDIO_BITRATE_CBR;
        params.bitrate = featureConfig.audioBitrate;
        params.stereo = featureConfig.audioChannel == RtcParameterSettings.RtcAudioChannel.RTC_AUDIO_STEREO;
        if (featureConfig.maxPlaybackRate > 0) {
            params.maxBitrate = featureConfig.maxPlaybackRate;
        }

        if (params.cbr == true && params.bitrate >= 32) {
            params.highRate = true;
        }

        String newDesc = SdpUtils.mungeSdp(featureConfig.codecs, desc, params);
        return new SessionDescription(sessionDescription.sep, newDesc);
    }

    public boolean sendData(ByteBuffer buffer, boolean isBinary) {
        if (dataChannelManager != null) {
            return dataChannelManager.sendData(buffer, isBinary);
        }
        return false;
    }

    /**
     * Flags the error through reportError, then logs a set-failure event chosen by role and by
     * peerConnection.mer(): null picks the local-SDP event, anything else the remote one. A
     * pending screen-share request is answered with code -2, and sourceFrom and settingSdp keep
     * their values.
     */
    private void handleSetFailure(String error) {
        reportError(CommonUtils.concatStrings("setSDP error: ", error));

        if (isPublisher) {
            if (peerConnection.mer() == null) {
                LogReporter.report(LogEvent.PUBLISHER_SET_LOCAL_SDP_FAILED,
                        new Object[]{"SDPObserver-onSetFailure", -1, LogReporter.errorInfo(error)});
            } else {
                LogReporter.report(LogEvent.PUBLISHER_SET_REMOTE_SDP_FAILED,
                        new Object[]{"SDPObserver-onSetFailure", -1, LogReporter.errorInfo(error)});
            }
        } else {
            if (peerConnection.mer() == null) {
                LogReporter.report(LogEvent.SUBCRIBER_SET_LOCAL_SDP_FAILED,
                        new Object[]{"SDPObserver-onSetFailure", -1, LogReporter.errorInfo(error)});
            } else {
                LogReporter.report(LogEvent.SUBCRIBER_SET_REMOTE_SDP_FAILED,
                        new Object[]{"SDPObserver-onSetFailure", -1, LogReporter.errorInfo(error)});
            }
        }
        LogManager.getInstance().report(LogManager.LogErrorType.PEERCONNECTION_CREATE_ERROR);

        if (eventListener != null) {
            error = CommonUtils.concatStrings("setSDP error : ", error);
            if (sourceFrom == SourceFrom.SHARE_SCREEN_START) {
                eventListener.onShareScreenStart(-2, error);
            } else if (sourceFrom == SourceFrom.SHARE_SCREEN_STOP) {
                eventListener.onShareScreenStop(-2, error);
            }
        }
    }

    /**
     * Follows the same steps as handleSetFailure for creation errors. The event depends only on
     * the role, and a pending screen-share request is answered with code -1.
     */
    private void handleCreateFailure(String error) {
        reportError(CommonUtils.concatStrings("createSDP error: ", error));
        if (isPublisher) {
            LogReporter.report(LogEvent.PUBLISHER_CREATER_OFFER_FAILED,
                    new Object[]{"SDPObserver-onCreateFailure", -1, LogReporter.errorInfo(error)});
        } else {
            LogReporter.report(LogEvent.SUBSCRIBER_CREATER_ANSWER_FAILED,
                    new Object[]{"SDPObserver-onCreateFailure", -1, LogReporter.errorInfo(error)});
        }
        LogManager.getInstance().report(LogManager.LogErrorType.PEERCONNECTION_CREATE_ERROR);

        if (eventListener != null) {
            error = CommonUtils.concatStrings("onCreateFailure : ", error);
            if (sourceFrom == SourceFrom.SHARE_SCREEN_START) {
                eventListener.onShareScreenStart(-1, error);
            } else if (sourceFrom == SourceFrom.SHARE_SCREEN_STOP) {
                eventListener.onShareScreenStop(-1, error);
            }
        }
    }

    public void stopStats() {
        statsCollector.stop();
    }

    public void createChannels() {
        dataChannelManager.createChannels();
    }

    /**
     * Creates an offer and reports it to the listener without applying it as local description.
     */
    public void createOfferOnly(MediaConstraints mediaConstraints) {
        // A separate observer is used here, so the publisher observer's set-local chain never
        // starts and the listener gets the created offer unchanged.
        final SdpObserverImpl observer = new SdpObserverImpl(SdpObserverImpl.ActionType.CREATE_OFFER_TYPE);
        observer.onSuccess = new Runnable() {
            @Override
            public void run() {
                try {
                    Logging.d(TAG, "createOffer2," + describe() + " success");
                    // The same profile-level-id=640c1f marker check as in the publisher path
                    // decides the isHttpsCheckH264 argument.
                    boolean isHttpsCheckH264 = observer.description.end.contains("profile-level-id=640c1f");
                    eventListener.onLocalDescription(observer.description, peerId, isHttpsCheckH264,
                            JanusConnection.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        observer.onFailure = new Runnable() {
            @Override
            public void run() {
                try {
                    handleCreateFailure(observer.createError);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (peerConnection != null) {
            settingSdp = true;
            peerConnection.me(observer, mediaConstraints);
        }
    }

    /**
     * Hands the shared publisherObserver to peerConnection.me. Its onCreateSuccess queues
     * SetLocalSdpTask, and its onSetSuccess queues SetLocalSuccessTask, which clears settingSdp.
     */
    public void createOffer(MediaConstraints mediaConstraints) {
        if (peerConnection != null) {
            settingSdp = true;
            peerConnection.me(publisherObserver, mediaConstraints);
        }
    }

    /**
     * Marks the connection destroyed and releases data channels, the peer connection and the native helper
     * on the executor.
     */
    public Future<?> dispose() {
        Logging.d(TAG, "peerConnection dispose " + describe());
        // A second call returns null instead of a Future, so callers must allow for null.
        if (isDestroyed) {
            return null;
        }
        // Set before anything else, so queued tasks, timer ticks and callbacks stop at their
        // isDestroyed checks.
        isDestroyed = true;
        // Copied to a local because statsTimer is nulled right after. Cancelling the Timer also
        // drops every stats task scheduled on it.
        Timer timer = statsTimer;
        if (timer != null) {
            timer.cancel();
            statsTimer = null;
        }
        // Cleared at once, so queued tasks that check the listener skip their callbacks.
        eventListener = null;
        // The release runs on the executor after every task queued before it. The returned Future
        // lets the caller wait for it to finish.
        return taskExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (dataChannelManager != null) {
                    dataChannelManager.closeChannels();
                }
                if (peerConnection != null) {
                    peerConnection.up();
                    peerConnection = null;
                }
                if (phoenix != null) {
                    phoenix.destroy();
                    phoenix = null;
                }
                Logging.d(TAG, "peerConnection dispose end,  " + describe());
            }
        });
    }

    /**
     * Builds a one-off observer for the action. On success it only records subscriber timestamps
     * in signaling-over-data-channel mode, and a failure goes through handleSetFailure.
     * SET_REMOTE_TYPE goes to peerConnection.me and SET_LOCAL_TYPE to peerConnection.ke; other
     * actions, or a closed or failed connection, do nothing.
     */
    private void setDescription(final int action, final SessionDescription description) {
        final SdpObserverImpl impl = new SdpObserverImpl(action);
        impl.onSuccess = new Runnable() {
            @Override
            public void run() {
                if (ENABLED) {
                    Logging.d(TAG, describe() + ",setDescription success");
                }

                if (featureConfig.signalingOverDataChannel
                        && !isPublisher
                        && featureConfig.statistics != null) {
                    if (action == SdpObserverImpl.ActionType.SET_REMOTE_TYPE) {
                        featureConfig.statistics.remoteDescMs = System.currentTimeMillis();
                    } else if (action == SdpObserverImpl.ActionType.SET_LOCAL_TYPE) {
                        featureConfig.statistics.localDescMs = System.currentTimeMillis();
                    }
                }
            }
        };

        // On failure, the full SDP text that was passed in is logged after the shared handler
        // runs.
        impl.onFailure = new Runnable() {
            @Override
            public void run() {
                handleSetFailure(impl.setError);
                Logging.d(TAG, new StringBuilder().append(describe()).append(" onFail action:").append(action)
                        .append(", sdp:").append(description.end).toString());
            }
        };

        if (!checkClosedOrError()) {
            if (action == SdpObserverImpl.ActionType.SET_REMOTE_TYPE) {
                peerConnection.me(impl, description);
                if (ENABLED) {
                    Logging.d(TAG, describe() + ", set remote Description finish, sdp:" + description);
                }
            } else if (action == SdpObserverImpl.ActionType.SET_LOCAL_TYPE) {
                peerConnection.ke(impl, description);
                if (ENABLED) {
                    Logging.d(TAG, describe() + ", set local Description finish");
                }
            }
        }
    }

    /**
     * The listener is registered first, so it receives any onOpen replays before onConnection.
     */
    public void addDataChannelListener(DataChannelListener dataChannelListener) {
        dataChannelManager.addListener(dataChannelListener);
        if (dataChannelListener != null) {
            dataChannelListener.onConnection(this);
        }
    }

    /**
     * Must run before any method that uses taskExecutor, statsTimer or peerConnection. The
     * configuration starts with an empty ICE server list and takes its options from featureConfig.
     * The peer connection is created with this object as its observer, and only after that is the
     * native helper set up.
     */
    public void initialize(final PeerConnectionFactory factory, TaskExecutor executor,
                           final PeerConnectionEvents events) {
        this.taskExecutor = executor;
        eventListener = events;

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        statsTimer = new Timer();

        if (featureConfig.parametersApplied) {
            rtcConfig.d = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        }
        rtcConfig.mer = featureConfig.rtcPolicy;
        rtcConfig.b = (0 == featureConfig.keyAgreementProto);
        if (0 < featureConfig.retryCount) {
            rtcConfig.j = featureConfig.retryCount;
        }

        ElapsedTimer timer = new ElapsedTimer();

        peerConnection = factory.ke(rtcConfig, JanusConnection.this);

        if (ENABLED) {
            Logging.d(TAG, "factory.createPeerConnection," + describe() + "@" + timer.elapsedMs() + "ms");
        }
        phoenix.setCallback(nativeCallback);
        phoenix.init(SChannelData.getEncryptMode(featureConfig.keyAgreementProto), featureConfig.deviceInfo);
    }

    /**
     * Runs entirely on the executor and serves both roles. The incoming SDP is first rewritten
     * with the audio settings and then set as the remote description.
     */
    public void setRemoteDescription(final SessionDescription sessionDescription) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkClosedOrError()) {
                    LogReporter.report(isPublisher ?
                                    LogEvent.PUBLISHER_SET_REMOTE_SDP_FAILED :
                                    LogEvent.SUBCRIBER_SET_REMOTE_SDP_FAILED,
                            new Object[]{"setPublisherRemoteSdp-Executor-run",
                                    -2, "peerConnection is null. or isError=true"});
                    return;
                }

                SessionDescription newSdp = rewriteSdp(sessionDescription);
                LogReporter.report(isPublisher ?
                                LogEvent.PUBLISHER_SET_REMOTE_SDP_START : LogEvent.SUBCRIBER_SET_REMOTE_SDP_START,
                        new Object[]{"setPublisherRemoteSdp-Executor-run", "PUBLISHER_SET_REMOTE_SDP_START"});
                if (ENABLED) {
                    Logging.d(TAG, describe() + ",PC Set Remote Description:" + newSdp.end);
                }

                // Times only the call to setDescription; the outcome arrives later through its
                // observer.
                ElapsedTimer timer = new ElapsedTimer();

                setDescription(SdpObserverImpl.ActionType.SET_REMOTE_TYPE, newSdp);

                if (ENABLED) {
                    Logging.d(TAG, describe() + ",PC Set Remote Description@" + timer.elapsedMs() + "ms");
                }

                LogManager.getInstance().report(peerId, SdpUtils.describeSdp(newSdp.end));

                // This check runs on every remote set, so in this mode each new remote description
                // switches a publisher's video and audio senders off again unless media is active
                // by default.
                if (featureConfig.signalingOverDataChannel
                        && !featureConfig.mediaActiveByDefault
                        && isPublisher) {
                    setSenderActive(false, "video");
                    setSenderActive(false, "audio");
                }
            }
        });
    }

    public void removeStatsEvent(RtcEngine.StatsEventType eventType) {
        statsCollector.removeEvent(eventType);
    }

    /**
     * Audio-level events are ignored unless enableReportAudioLevel is on. Every call restarts the
     * shared collector with intervalMs; for example, adding a type at 2000 ms after another at
     * 1000 ms makes both fire every 2000 ms. Exceptions such as a period that is not positive are
     * only logged.
     */
    public void startStatsTimer(int intervalMs, RtcEngine.StatsEventType eventType) {
        try {
            if (eventType == RtcEngine.StatsEventType.GET_AUDIO_LEVEL_EVENT
                    && !featureConfig.enableReportAudioLevel) {
                return;
            }
            statsCollector.addEvent(eventType);
            statsCollector.start(intervalMs);
            if (ENABLED) {
                String str = "startStatsTimer, eventsType:" + eventType + describe();
                Logging.d(TAG, str);
            }
        } catch (Exception e) {
            Logging.e(TAG, "Can not schedule statistics timer", e);
        }
    }

    /**
     * Observes the subscriber answer through both its creation and the later local set, and moves
     * both results onto the executor. Failures reuse the shared handlers.
     */
    public class SubscriberObserver extends SdpObserverImpl {

        public SubscriberObserver() {
            super(ActionType.CREATE_ANSWER_TYPE);
        }

        @Override
        public void onCreateSuccess(final SessionDescription sessionDescription) {
            super.onCreateSuccess(sessionDescription);
            Logging.w(TAG, describe() + ",SDP on create success, " + sessionDescription.end);
            LogReporter.report(LogEvent.SUBSCRIBER_CREATER_ANSWER_SUCCESS,
                    new Object[]{"SDPObserver-onCreateSuccess"});
            // A copy of the answer is what gets passed on locally, while the listener receives the
            // original object.
            SessionDescription desc = new SessionDescription(sessionDescription.sep, sessionDescription.end);
            final SessionDescription answer = desc;
            // Checked on the callback thread before queueing. The task checks isDestroyed again,
            // because dispose() can run in between.
            if (taskExecutor.isShutdown() || isDestroyed) {
                Logging.w(TAG, "createAnswerSdp onCreateSuccess:" + describe()
                        + " executor is already shutdown, " + isDestroyed);
                return;
            }

            // When the() returns SignalingState.CLOSED, the flow stops before anything is queued.
            if (peerConnection != null && peerConnection.the() == PeerConnection.SignalingState.CLOSED) {
                Logging.w(TAG, "createAnswerSdp onCreateSuccess:" + describe()
                        + " signalState CLOSED");
                return;
            }
            // Restarts the timer, so the log in the task shows the time spent waiting in the
            // queue.
            timer.elapsedMs();
            taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (isDestroyed) {
                        Logging.w(TAG, "createAnswerSdp onCreateSuccess:" + describe()
                                + " isDestroy");
                        return;
                    }
                    if (peerConnection == null
                            || hasError) {
                        return;
                    }
                    // With no listener, for example after dispose() has cleared it, the answer is
                    // neither reported nor passed to ke.
                    if (eventListener != null) {
                        eventListener.onSubscribeCreateAnswer(sessionDescription, peerId);
                        LogReporter.report(LogEvent.SUBCRIBER_SET_LOCAL_SDP_START,
                                new Object[]{"SDPObserver-onCreateSuccess-Executor-run"});
                        if (ENABLED) {
                            Logging.d(TAG, describe() + ", createAnswer Set local SDP from " + answer.sep
                                    + " id:" + peerId + "@" + timer.elapsedMs() + "ms");
                        }
                        // subscriberObserver receives the result, so its onSetSuccess below
                        // continues the flow.
                        peerConnection.ke(subscriberObserver, answer);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            super.onSetSuccess();
            if (taskExecutor.isShutdown()) {
                Logging.w(TAG, "createAnswerSdp onSetSuccess:" + describe() + ",executor is already shutdown");
                return;
            }
            taskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // On this return, sourceFrom and settingSdp keep their values.
                    if (checkClosedOrError()) {
                        if (ENABLED) {
                            Logging.d(TAG, "isPublisher:" + describe() + " error:" + hasError + ",isDestroy:" + isDestroyed);
                        }
                        return;
                    }

                    // The success event and the local timestamp need peerConnection.sep() to be
                    // non-null, but the screen-share answer and flag reset below run either way.
                    if (peerConnection != null &&
                            peerConnection.sep() != null && eventListener != null) {
                        if (ENABLED) {
                            Logging.d(TAG, describe() + ",subscribe Local SDP set successfully@" + timer.elapsedMs() + "ms");
                        }
                        // Only subscribers record localDescMs here, and only when statistics
                        // exist.
                        if (!isPublisher && featureConfig.statistics != null) {
                            featureConfig.statistics.localDescMs = System.currentTimeMillis();
                        }
                        LogReporter.report(LogEvent.SUBCRIBER_SET_LOCAL_SDP_SUCCESS,
                                new Object[]{"SDPObserver-onSetSuccess-Executor-run"});
                    }
                    if (eventListener != null) {
                        if (sourceFrom == SourceFrom.SHARE_SCREEN_START) {
                            eventListener.onShareScreenStart(0, "");
                        } else if (sourceFrom == SourceFrom.SHARE_SCREEN_STOP) {
                            eventListener.onShareScreenStop(0, "");
                        }
                    }

                    // Reset after any pending screen-share callback, so the next SDP round starts
                    // with no pending request.
                    sourceFrom = SourceFrom.NONE;
                    settingSdp = false;
                }
            });
        }

        @Override
        public void onSetFailure(String s) {
            super.onSetFailure(s);
            handleSetFailure(s);
        }

        @Override
        public void onCreateFailure(String error) {
            super.onCreateFailure(error);
            handleCreateFailure(error);
        }
    }

    /**
     * Applies a description supplied by the caller on the executor. Unlike the offer and answer
     * paths, success neither clears settingSdp nor answers screen-share requests.
     */
    public void setLocalDescription(final SessionDescription description) {
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (checkClosedOrError()) {
                    if (ENABLED) {
                        Logging.d(TAG, "asyncSetLocalDescription"
                                + " isError:" + hasError + ",isDestroy:" + isDestroyed);
                    }
                    return;
                }

                ElapsedTimer timer = new ElapsedTimer();
                setDescription(SdpObserverImpl.ActionType.SET_LOCAL_TYPE, description);

                if (ENABLED) {
                    Logging.d(TAG, describe() + ",PC Set Local Description@" + timer.elapsedMs() + "ms");
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and needs clientData and a native helper; dispose() sets phoenix
     * to null.
     */
    public String parsePublisherOffer(String desc) {
        return phoenix.parsePublisherOfferSdp(desc, clientData.fallSource, clientData.fromSource);
    }

    /**
     * Subscriber entry point. On the executor it sets the remote offer as given, without the
     * rewrite setRemoteDescription applies, and then creates the answer. Any exception is reported
     * as a subscriber creation failure.
     */
    public void handleSubscribeRemote(final SessionDescription description, final MediaConstraints mediaConstraints) {
        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, "setSubscribeRemoteSdp，executor is already shutdown, " + describe());
            LogReporter.report(LogEvent.SUBCRIBER_SET_REMOTE_SDP_FAILED,
                    new Object[]{"setSubscribeRemoteSdp", -1, "executor is shutdown."});
            return;
        }
        // The first interval logged is the time spent in the queue; the reset below makes the
        // second one cover only setDescription.
        final ElapsedTimer timer = new ElapsedTimer();
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (ENABLED) {
                    Logging.d(TAG, describe() + " Remote Description Wait Execute@" + timer.elapsedMs() + "ms");
                }
                try {
                    if (checkClosedOrError()) {
                        return;
                    }
                    LogReporter.report(LogEvent.SUBCRIBER_SET_REMOTE_SDP_START,
                            new Object[]{"setSubscribeRemoteSdp-Executor-run"});
                    timer.elapsedMs();
                    if (ENABLED) {
                        Logging.d(TAG, describe() + ",PC Set Remote Description duration start");
                    }

                    setDescription(SdpObserverImpl.ActionType.SET_REMOTE_TYPE, description);

                    // The SDP summary sent to the log manager is built from the unmodified SDP
                    // that was set.
                    LogManager.getInstance().report(peerId, SdpUtils.describeSdp(description.end));

                    if (ENABLED) {
                        Logging.d(TAG, describe() + ",PC Set Remote Description@" + timer.elapsedMs() + "ms");
                    }
                    if (ENABLED) {
                        Logging.d(TAG, describe() + " setRemoteSdp:" + description.end);
                    }

                    LogReporter.report(LogEvent.SUBSCRIBER_CREATER_ANSWER_START,
                            new Object[]{"PeerConnectionClient-Executor-subscriberHandleRemoteJsep"});
                    // Checked a second time, so no answer is started if the connection closed or
                    // was flagged with an error during the steps above.
                    if (checkClosedOrError()) {
                        return;
                    }

                    createAnswer(mediaConstraints);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogReporter.report(LogEvent.CREATE_SUBSCRIBER_PEERCONNECTION_FAILED,
                            new Object[]{"subscriberHandleRemoteJsep-Executor-run-Exception",
                                    "-1", LogReporter.errorInfo(e.getMessage())});
                }
            }
        });
    }

    private static void discardBuffer(ByteBuffer buffer) {
    }

    /**
     * Flattens every RTCStats entry into a StatsReport whose values are strings, with null members
     * written as "null". The up() value is divided by 1000.0, so 1500 becomes 1.5.
     */
    private StatsReport[] toStatsReports(RTCStatsReport rtcReport) {
        ArrayList<StatsReport> reports = new ArrayList<>();
        for (Map.Entry<String, RTCStats> stats : rtcReport.ke().entrySet()) {
            RTCStats stat = stats.getValue();
            ArrayList<StatsReport.Value> values = new ArrayList<>();

            for (Map.Entry<String, Object> member : stat.me().entrySet()) {
                String memberValue = member.getValue() != null ? member.getValue().toString() : "null";
                values.add(new StatsReport.Value(member.getKey(), memberValue));
            }
            StatsReport report = new StatsReport(stat.ke(),
                    stat.when(), stat.up() / 1000.0,
                    values.toArray(new StatsReport.Value[0]));
            reports.add(report);
        }

        return reports.toArray(new StatsReport[0]);
    }

    public void setCameraBitrate(Integer minBitrate, Integer maxBitrate, Integer startBitrate) {
        applyBitrate(cameraSender, minBitrate, maxBitrate, startBitrate);
    }

    public void setScreenBitrate(Integer minBitrate, Integer maxBitrate, Integer startBitrate) {
        applyBitrate(screenSender, minBitrate, maxBitrate, startBitrate);
    }

    /**
     * Returns true once the task is queued, not once the values are applied. On the executor, max
     * and min are multiplied by MS_PER_SECOND, so 800 becomes 800000, while startBitrate is copied
     * unscaled and only when it is positive. Every encoding gets the same values, and a false
     * result from sender.ke is only logged.
     */
    private boolean applyBitrate(final RtpSender sender, final Integer minBitrate, final Integer maxBitrate, final Integer startBitrate) {
        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, describe() + "setBitrateInternal，executor is already shutdown");
            return false;
        }
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (sender == null) {
                    return;
                }
                Logging.d(TAG, describe() + " Requested max video bitrate: " + maxBitrate);
                if (sender == null) {
                    Logging.w(TAG, describe() + " Sender is not ready.");
                    return;
                }

                RtpParameters parameters = sender.sep();
                // With no encodings there is nothing to update, so the sender's parameters are
                // left as they are.
                if (parameters.sep.size() == 0) {
                    Logging.w(TAG, describe() + "RtpParameters are not ready.");
                    return;
                }

                for (RtpParameters.Encoding encoding : parameters.sep) {
                    // null removes the bitrate limitation
                    encoding.sep = maxBitrate == null ? null : maxBitrate * MS_PER_SECOND;
                    encoding.end = minBitrate == null ? null : minBitrate * MS_PER_SECOND;
                    if (startBitrate != null && startBitrate > 0) {
                        encoding.sum = startBitrate;
                    }
                }

                if (!sender.ke(parameters)) {
                    Logging.e(TAG, describe() + " RtpSender.setParameters failed.");
                }

                Logging.d(TAG, describe() + " Configured max video bitrate to: " + minBitrate + " -" + maxBitrate);
            }
        });
        return true;
    }

    /**
     * Converts the three integer lists to arrays and lets the native helper produce the offer
     * text.
     */
    public String mockSubscriberOffer(String id, int bypassed, String peerRole, String streamType, String sessionId, String mediaConnectionId, ArrayList<Integer> fromSource, ArrayList<Integer> ssrcs, ArrayList<Integer> simulcast) {
        int[] fromSources = com.baidu.rtc.base.util.CommonUtils.toIntArray(fromSource);
        int[] ssrcsToInt = com.baidu.rtc.base.util.CommonUtils.toIntArray(ssrcs);
        int[] simulcastInt = com.baidu.rtc.base.util.CommonUtils.toIntArray(simulcast);
        return phoenix.mockSubscriberOfferSdp(id, bypassed, peerRole, streamType, sessionId, mediaConnectionId, fromSources, ssrcsToInt, simulcastInt);
    }

    public String parseSubscriberOfferAnswer(String desc) {
        return phoenix.parseSubscriberOfferAnswerSdp(desc, clientData.fallSource, clientData.fromSource);
    }

    /**
     * Bypass forces both audio and video on; otherwise clientData's flags decide. simulcast always
     * comes from clientData.
     */
    public String mockPublisherAnswer(String peerSessionId, int appId, String uid, String peerSig, String appSig, String deviceInfo) {
        if (clientData.bypass) {
            return phoenix.mockPublisherAnswerSdp(peerSessionId, appId, uid, peerSig, appSig, deviceInfo, true, true, clientData.simulcast);
        }
        return phoenix.mockPublisherAnswerSdp(peerSessionId, appId, uid, peerSig, appSig, deviceInfo, clientData.hasAudio, clientData.hasVideo, clientData.simulcast);
    }

    /**
     * Uses the same rule as mockPublisherAnswer, written as ORs: with bypass true, audio and video
     * are true whatever clientData says.
     */
    public String mockSubscriberAnswer(String peerSessionId, int appId, String uid, String peerSig, String appSig, String deviceInfo, int subscriberIndex) {
        boolean bypass = clientData.bypass;
        boolean hasAudio = bypass || clientData.hasAudio;
        boolean hasVideo = bypass || clientData.hasVideo;
        boolean simulcast = clientData.simulcast;
        return phoenix.mockSubscriberAnswerSdp(peerSessionId, appId, uid, peerSig, appSig, deviceInfo, subscriberIndex, hasAudio, hasVideo, simulcast);
    }

    /**
     * Appears in many log lines and reads clientData.userInfo, so clientData must be set before
     * any logging path runs.
     */
    private String describe() {
        return " isPublisher:" + isPublisher + clientData.userInfo.toString();
    }

    /**
     * Lists every transceiver with its mid and a type of audio, video or video_screen; any other
     * media type gets an empty string. As a side effect, a video sender whose sum() equals
     * ARDAMSv1 is stored in screenSender for setScreenBitrate. The list is empty when there is no
     * peer connection.
     */
    public ArrayList<TransceiverInfo> getTransceiverInfos() {
        ArrayList<TransceiverInfo> transceiverInfos = new ArrayList<>();
        if (peerConnection != null) {
            for (RtpTransceiver transceiver : peerConnection.come()) {
                final String mid = transceiver.sep();
                String type = "";
                if (transceiver.when() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                    type = "audio";
                } else if (transceiver.when() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    type = "video";
                    if (transceiver.sum() != null
                            && "ARDAMSv1".equals(transceiver.sum().sum())) {
                        type = "video_screen";
                        screenSender = transceiver.sum();
                    }
                }

                TransceiverInfo transceiverInfo = new TransceiverInfo();
                transceiverInfo.mid = mid;
                transceiverInfo.type = type;
                transceiverInfos.add(transceiverInfo);
            }
        }

        return transceiverInfos;
    }

    /**
     * Call this before starting the SDP step whose outcome should be reported as a screen-share
     * start or stop; SourceFrom lists the values.
     */
    public void setSourceType(int type) {
        sourceFrom = type;
    }

    /**
     * Runs on the caller's thread and needs a peer connection. Senders whose mer() is null are
     * skipped. For senders whose mer().end() equals type, every encoding's me is set to isActive
     * and the parameters are written back with ke.
     */
    public void setSenderActive(boolean isActive, final String type) {
        for (RtpSender sender : peerConnection.has()) {
            if (sender.mer() == null) {
                continue;
            }
            if (type.equals(sender.mer().end())) {
                RtpParameters parameters = sender.sep();
                for (RtpParameters.Encoding encoding : parameters.sep) {
                    encoding.me = isActive;
                }
                sender.ke(parameters);
                Logging.d(TAG, describe() + "setRtpSenderActive, " + isActive
                        + ", encodings:" + parameters.sep.size()
                        + ", type:" + type);
            }
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        if (ENABLED) {
            Logging.d(TAG, describe() + " SignalingState: " + signalingState);
        }
    }

    /**
     * iceState is updated before queueing, so stats ticks see the new state at once; after
     * shutdown it stays unchanged. In the task, DISCONNECTED reaches the listener only while the
     * signaling state is STABLE. CLOSED is only reported to the log reporter, and states other
     * than CONNECTED, DISCONNECTED, FAILED and CLOSED are ignored.
     */
    @Override
    public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, "onIceConnectionChange " + describe() + " executor is already shutdown");
            return;
        }
        iceState = newState;
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed) {
                    return;
                }
                if (ENABLED) {
                    Logging.d(TAG, describe() + " IceConnectionState: " + newState);
                }

                if (featureConfig.signalingOverDataChannel && dataChannelManager != null) {
                    dataChannelManager.notifyIceState(newState, peerId);
                }

                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    eventListener.onIceConnected(peerId);
                    if (isPublisher) {
                        LogReporter.report(LogEvent.PUBLISHER_ICE_CONNECTED, new Object[]{"PCObserver-onIceConnectionChange", peerId});
                    } else {
                        LogReporter.report(LogEvent.SUBCRIBER_ICE_CONNECTED, new Object[]{"PCObserver-onIceConnectionChange", peerId});
                    }
                } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                    PeerConnection.SignalingState state = peerConnection.the();
                    if (state != PeerConnection.SignalingState.STABLE) {
                        if (ENABLED) {
                            Logging.d(TAG, describe() + " IceConnectionState: disconnect skip, state:" + state);
                        }
                        return;
                    }

                    eventListener.onIceDisconnected(peerId);
                    if (isPublisher) {
                        LogReporter.report(LogEvent.PUBLISHER_ICE_DISCONNECTED, new Object[]{"PCObserver-onIceConnectionChange", peerId});
                    } else {
                        LogReporter.report(LogEvent.SUBCRIBER_ICE_DISCONNECTED, new Object[]{"PCObserver-onIceConnectionChange", peerId});
                    }
                } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                    eventListener.onIceFailed(peerId);
                    if (isPublisher) {
                        LogReporter.report(LogEvent.PUBLISHER_ICE_FAILED, new Object[]{"PCObserver-onIceConnectionChange", peerId});
                    } else {
                        LogReporter.report(LogEvent.SUBCRIBER_ICE_FAILED, new Object[]{"PCObserver-onIceConnectionChange", peerId});
                    }
                } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
                    if (isPublisher) {
                        LogReporter.report(LogEvent.PUBLISHER_ICE_CLOSED, new Object[]{"PCObserver-onIceConnectionChange", peerId});
                    } else {
                        LogReporter.report(LogEvent.SUBCRIBER_ICE_CLOSED, new Object[]{"PCObserver-onIceConnectionChange", peerId});
                    }
                }
            }
        });
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Logging.d(TAG, describe() + " IceConnectionReceiving changed to " + b);
    }

    @Override
    public void onIceSessionCreated(String session) {

    }

    @Override
    public void onIceSessionMtuCheckResult(boolean success) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Logging.d(TAG, describe() + " IceGatheringState: " + iceGatheringState);
    }

    /**
     * Only logs when the executor is shut down; the candidate is not forwarded from here.
     */
    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, "onIceCandidate " + describe() + " executor is already shutdown");
        }
    }

    @Override
    public void onCandidateMock(String candidate) {

    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, "onIceCandidatesRemoved " + describe() + " executor is already shutdown");
        }
    }

    @Override
    public void onAddStream(final MediaStream mediaStream) {
        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, "onAddStream " + describe() + " executor is already shutdown");
            return;
        }
        if (featureConfig.parametersApplied) {
            return;
        }
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, "onRemoveStream " + describe() + " executor is already shutdown");
        }
    }

    /**
     * Channels the remote side opens get the same message handling as the ones this class creates.
     */
    @Override
    public void onDataChannel(final DataChannel dataChannel) {
        if (ENABLED) {
            Logging.d(TAG, describe() + " New Data channel " + dataChannel.end());
        }
        dataChannelManager.bindObserver(dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    @Override
    public void onRtlAnswerSdp(String sdp) {

    }

    @Override
    public void onAddTrack(final RtpReceiver rtpReceiver, final MediaStream[] mediaStreams) {
        if (ENABLED) {
            Logging.d(TAG, describe() + " testing ... add track");
        }
    }

    /**
     * Acts only when parametersApplied is set, which also selects unified plan in initialize(). It
     * records the first encoding's come value for the mid in remoteSsrcs and stores the remote
     * track by mid. Render and stats callbacks fire only outside signaling-over-data-channel mode.
     */
    @Override
    public void onTrack(final RtpTransceiver transceiver) {
        if (ENABLED) {
            Logging.d(TAG, describe() + " ... onTrack");
        }
        if (!featureConfig.parametersApplied) {
            return;
        }

        if (taskExecutor.isShutdown()) {
            Logging.w(TAG, "onTrack " + describe() + ",executor is already shutdown");
            return;
        }
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Publisher connections return here too, so only subscribers fill the remote track
                // maps.
                if (checkClosedOrError() || isPublisher) {
                    return;
                }

                if (ENABLED) {
                    Logging.d(TAG, describe() + "，"
                            + " onTrack, mid:" + transceiver.sep()
                            + ", type:" + transceiver.when());
                }
                RtpParameters rtpParameters = transceiver.end().me();
                // An empty encoding list leaves remoteSsrcs with no entry for this mid.
                if (rtpParameters.sep.size() > 0) {
                    remoteSsrcs.put(transceiver.sep(), String.valueOf(rtpParameters.sep.get(0).come));
                }
                if (transceiver.when() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    remoteVideoTracks.put(transceiver.sep(), (VideoTrack) transceiver.end().when());
                    if (!featureConfig.signalingOverDataChannel) {
                        eventListener.onRemoteRender(JanusConnection.this, transceiver.sep());
                        eventListener.onRemoteStreamStats("video", transceiver.sep());
                    }
                } else if (transceiver.when() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
                    remoteAudioTracks.put(transceiver.sep(), (AudioTrack) transceiver.end().when());
                    if (!featureConfig.signalingOverDataChannel) {
                        eventListener.onRemoteStreamStats("audio", transceiver.sep());
                    }
                }
            }
        });
    }

    public static boolean isReported(JanusConnection conn) {
        return conn.reported;
    }

    public static DataChannelManager getDataChannelManager(JanusConnection conn) {
        return conn.dataChannelManager;
    }

    // Received data channel buffers are not processed further.
    public static void sendBuffer(ByteBuffer buffer) {
        discardBuffer(buffer);
    }

    public static boolean isDestroyed(JanusConnection conn) {
        return conn.isDestroyed;
    }

    public static SdpObserverImpl getSubscriberObserver(JanusConnection conn) {
        return conn.subscriberObserver;
    }

    public static void failSetSdp(JanusConnection conn, String error) {
        conn.handleSetFailure(error);
    }

    public static SessionDescription rewriteSdp(JanusConnection conn, SessionDescription description) {
        return conn.rewriteSdp(description);
    }

    /**
     * Returns the value it stored, so the call can be used as an expression.
     */
    public static boolean setReported(JanusConnection conn, boolean reported) {
        conn.reported = reported;
        return reported;
    }

    public static void failCreateSdp(JanusConnection conn, String error) {
        conn.handleCreateFailure(error);
    }

    public static String describe(JanusConnection conn) {
        return conn.describe();
    }

    public static void createAnswerFor(JanusConnection conn, MediaConstraints constraints) {
        conn.createAnswer(constraints);
    }

    public static boolean hasError(JanusConnection conn) {
        return conn.hasError;
    }

    public static NdkPhoenix setPhoenix(JanusConnection conn, NdkPhoenix phoenix) {
        conn.phoenix = phoenix;
        return phoenix;
    }

    public static RtcFeatureConfig getClientConfig(JanusConnection connection) {
        return connection.featureConfig;
    }

    public static NdkPhoenix getPhoenix(JanusConnection connection) {
        return connection.phoenix;
    }

    public static boolean isPublisher(JanusConnection connection) {
        return connection.isPublisher;
    }

    /**
     * A true result means the connection must not be used; the rules are those of
     * checkClosedOrError.
     */
    public static boolean isClosedOrError(JanusConnection connection) {
        return connection.checkClosedOrError();
    }

    public static Timer getStatsTimer(JanusConnection connection) {
        return connection.statsTimer;
    }

    public static PeerConnection.IceConnectionState getIceState(JanusConnection connection) {
        return connection.iceState;
    }

    /**
     * Returns the value it stored, like setReported and setSettingSdp.
     */
    public static int setSourceFrom(JanusConnection connection, int sourceFrom) {
        connection.sourceFrom = sourceFrom;
        return sourceFrom;
    }

    public static boolean setSettingSdp(JanusConnection connection, boolean isSetting) {
        connection.settingSdp = isSetting;
        return isSetting;
    }

    public static int getSourceFrom(JanusConnection connection) {
        return connection.sourceFrom;
    }

    public static SdpObserverImpl getPublisherObserver(JanusConnection connection) {
        return connection.publisherObserver;
    }

    public static void setDescription(JanusConnection connection, int action, SessionDescription description) {
        connection.setDescription(action, description);
    }

    /**
     * Converts on the caller's thread without touching the collector's lastReport.
     */
    public static StatsReport[] convertStatsReport(JanusConnection connection, RTCStatsReport report) {
        return connection.toStatsReports(report);
    }

}
