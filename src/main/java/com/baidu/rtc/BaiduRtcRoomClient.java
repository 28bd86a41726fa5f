/*
 * A room session runs in this order: initWithAppId keeps the application context and credentials,
 * then the handler and settings are set, then a login fills the join parameters, makes fresh
 * threads and a peer connection client, and starts the publisher offer. Each local description is
 * parsed into the signal state and calls joinWhenReady, which opens the signalling transport once
 * the signal model is ready. The join is sent when the transport reports it is open, and the
 * matching answer is handed to the client as the server side of each connection. Data-channel
 * callbacks then fill the per-user maps that onRemoteRender and onRecvSEI read. The event handler
 * is called without null checks from login onward, so it must be set before logging in.
 */
package com.baidu.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;

import com.baidu.rtc.audio.AudioConfig;
import com.baidu.rtc.base.log.Logger;
import com.baidu.rtc.base.util.ContextHolder;
import com.baidu.rtc.base.util.TaskExecutor;
import com.baidu.rtc.listener.PeerConnectionEvents;
import com.baidu.rtc.model.Constants;
import com.baidu.rtc.model.DataChannelSignal;
import com.baidu.rtc.model.SignalChannelModel;
import com.baidu.rtc.model.TransceiverInfo;
import com.baidu.rtc.model.TransportLoader;
import com.baidu.rtc.model.data.BaiduRtcRoomImp;
import com.baidu.rtc.model.data.RtcFeatureConfig;
import com.baidu.rtc.model.data.SChannelData;
import com.baidu.rtc.model.data.SDKStatistics;
import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.baidu.rtc.nps.plugin.entry.IRtcRoomEntry;
import com.baidu.rtc.nps.plugin.entry.IRtcVideoViewEntry;
import com.baidu.rtc.service.transport.IRtcTransport;
import com.quavito.EglBase;
import com.quavito.SessionDescription;
import com.quavito.StatsReport;
import com.quavito.VideoFrame;
import com.quavito.VideoSink;
import com.quavito.VideoTrack;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import registry.RtcRegistry;

/**
 * The RTC room IRtcPluginManager hands out: joins with brtc_join over the signalling transport
 * of the settings' mode (WebSocket, QUIC or KCP),
 * makes the publisher and subscriber peer connections from the server's answer, follows the users
 * and streams of the room on the data channels, renders remote video into the views attached per
 * user and passes each user's first frame, SEI and state changes to the event handler.
 */
public class BaiduRtcRoomClient implements IRtcRoomEntry, PeerConnectionEvents,
        DataChannelSignal.Callback, IRtcTransport.Callback {
    private static final String TAG = Logger.TAG_PREFIX + "room";

    private Context context;
    private String appId;
    private String token;
    /**
     * Starts from the default settings, so a login without setParamsSettings still has sizes,
     * codecs and a signalling mode.
     */
    private RtcParameterSettings settings = RtcParameterSettings.getDefaultSettings();
    /** Kept for the RTC audio manager (BdRTCAudioManager.setAudioFrameObserver), which plays the remote audio. */
    private com.baidu.rtc.nps.plugin.data.Constants.IAudioFrameObserve audioFrameObserver;
    private final BaiduRtcRoomImp room = new BaiduRtcRoomImp();
    private final SDKStatistics stats = new SDKStatistics();
    /**
     * The join parameters: filled in by login, given the room id from the join answer, and read by
     * the signal model and the statistics.
     */
    private final SChannelData.ChannelConfig channel = new SChannelData.ChannelConfig();
    /**
     * Made anew on each login from the join parameters; it decides when the join may go out and
     * builds the join request and URL.
     */
    private SignalChannelModel signal;
    /**
     * The pending join request; onMessage drops answers whose transaction id differs, and its
     * message object holds the stream list used for the subscriber.
     */
    private JanusTransaction join;
    /**
     * Null until joinWhenReady makes it, and nulled by logout; all reads and writes hold this
     * object's monitor. Once it is non-null, later offers do not open a second transport.
     */
    private IRtcTransport transport;
    /**
     * The executors, signal thread and EGL context are re-created on every login; a non-null
     * executor tells login that an earlier session's ones must be shut down first.
     */
    private TaskExecutor executor;
    private TaskExecutor signalExecutor;
    private HandlerThread signalThread;
    private EglBase eglBase;
    private PeerConnectionClient client;
    private DataChannelSignal dataChannel;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set only after the parameter and permission checks pass; it blocks a second login and makes
     * logout a no-op when false.
     */
    private boolean loggedIn;
    /**
     * Remembered so that a mute requested before login is applied to the client the login creates.
     */
    private boolean speakerMuted;
    /** Remote displays by user, and the user whose video each subscriber mid carries. */
    private final Map<Long, RtcVideoView> displays = new ConcurrentHashMap<>();
    private final Map<String, Long> videoFeeds = new ConcurrentHashMap<>();
    /**
     * A user's id enters on their first rendered frame, so onFirstVideoFrame fires once per user
     * until onPublisherLeave removes it.
     */
    private final Set<Long> firstFrames = ConcurrentHashMap.newKeySet();
    /** The engine gives SEI without its stream: it belongs to the user whose video is subscribed. */
    private volatile long seiUser;

    @Override
    public void setVerbose(boolean verbose) {
        BaiduRtcRoom.setVerbose(verbose);
    }

    @Override
    public void initWithAppId(Context context, String appId, String token) {
        // The application context outlives any Activity passed in; it is used later for system
        // services and for the peer connection client.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.token = token;
        ContextHolder.getInstance().setContext(this.context);
        TransportLoader.init();
    }

    @Override
    public void setBaiduRtcEventHandler(IRtcEventHandler handler) {
        // Every event path, including login itself and the network callback, calls this handler
        // without a null check.
        room.eventHandler = handler;
    }

    @Override
    public void setParamsSettings(RtcParameterSettings settings) {
        this.settings = settings;
        // The room's signal URL is read only when joinWhenReady builds the transport, so settings
        // changed after the join take no effect on the current connection.
        room.updateSignalUrl(settings);
    }

    @Override
    public void registerAudioFrameObserver(com.baidu.rtc.nps.plugin.data.Constants.IAudioFrameObserve observer) {
        audioFrameObserver = observer;
    }

    /**
     * Checks the parameters, then makes both peer connections; their local offers make the join
     * request, sent once the signalling transport opens.
     */
    @Override
    public void loginRtcRoomWithRoomName(String roomName, long uid, String displayName,
                                         com.baidu.rtc.nps.plugin.data.Constants.LoginOptions options) {
        // A second login while already in a room is ignored without any report.
        if (loggedIn) {
            return;
        }
        // The join parameters are filled before validation so that validateParams sees them.
        channel.appId = appId;
        channel.token = token;
        channel.roomName = roomName;
        channel.userId = uid;
        channel.displayName = displayName;
        channel.state = 1;
        channel.enablePruneSignal = settings.enablePruneSignal;
        channel.signalChannelMode = settings.signalChannelMode;
        // On failure the method returns with loggedIn still false, so a later call may try again.
        if (!SDKStatistics.validateParams(channel, settings, room.eventHandler)
                || !room.checkPermissions(settings)) {
            return;
        }
        loggedIn = true;
        // A new model per login, so readiness left over from an earlier session is not reused.
        signal = new SignalChannelModel(channel);
        stats.resetTimestamps();
        stats.setLocalUserId(BigInteger.valueOf(uid));
        // Only the settings-derived arguments vary here. The audio channel is stereo when
        // outputAudioChannel is above 1 (2 gives stereo; 1 or 0 gives mono). applySettings then
        // applies the settings again on top.
        RtcFeatureConfig config = new RtcFeatureConfig(false, 0, 0, settings.videoWidth, settings.videoHeight,
                settings.videoFps, settings.VideoCodec, false, settings.AudioCodec, false, false, room,
                settings.videoMaxkbps, settings.videoMinkbps, false, false, false, settings.enableFixedResolution,
                false, 0, false, 0, RtcParameterSettings.RtcAudioBitrateMode.RTC_AUDIO_BITRATE_VBR,
                settings.outputAudioChannel > 1 ? RtcParameterSettings.RtcAudioChannel.RTC_AUDIO_STEREO
                        : RtcParameterSettings.RtcAudioChannel.RTC_AUDIO_MONO,
                0, false, false, 0, 0, -1, -1, false, 0, -1, false, false, 0);
        config.applySettings(settings);
        // The client records into the same statistics object that the join and error paths use.
        config.statistics = stats;
        SChannelData.RoomInfo info = new SChannelData.RoomInfo();
        info.userId = uid;
        info.nickname = displayName;
        // An earlier login's executors and signal thread are stopped and its EGL context released
        // before the new ones replace them.
        if (executor != null) {
            executor.shutdown();
            signalExecutor.shutdown();
            signalThread.quitSafely();
            eglBase.release();
        }
        // Started before getLooper, which returns null for a thread that is not alive.
        signalThread = new HandlerThread("brtc_signal");
        signalThread.start();
        dataChannel = new DataChannelSignal(this, info, new Handler(signalThread.getLooper()));
        executor = new TaskExecutor();
        signalExecutor = new TaskExecutor();
        client = new PeerConnectionClient(executor, signalExecutor);
        client.setFeatureSettings(settings, new AudioConfig());
        // A new EGL context without a shared parent, used by this session's client.
        eglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
        client.createPeerConnectionClient(context, eglBase, config, this);
        stats.sdkReadyMs = System.currentTimeMillis();
        // Applies a mute that was requested while no client existed.
        if (speakerMuted) {
            client.setSpeakerMute(true);
        }
        // Creates the VALUE_100 connection and its publisher offer. Its local description comes
        // back through onLocalDescription, which drives the join.
        client.createPeerConnection(JanusConnection.VALUE_100);
        client.createPublisherOffer(JanusConnection.VALUE_100);
        client.removeConnectionHandle(JanusConnection.VALUE_200);
        stats.setupDoneMs = System.currentTimeMillis();
        // Only "connecting" is reported here; login success follows when ICE connects on the
        // publisher handle.
        room.eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, 0);
        watchNetwork();
    }

    /**
     * Each login registers a new default-network callback and overwrites the field; logout
     * unregisters the one currently stored. Becoming available reports true and being lost reports
     * false.
     */
    private void watchNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                room.eventHandler.onNetworkChanged(true);
            }

            @Override
            public void onLost(Network network) {
                room.eventHandler.onNetworkChanged(false);
            }
        };
        manager.registerDefaultNetworkCallback(networkCallback);
    }

    /** Leaves the room: the signalling transport and both peer connections close. False when not in a room. */
    @Override
    public boolean logout() {
        if (!loggedIn) {
            return false;
        }
        // Cleared first so that the error branches of onEvent, which require loggedIn, stay quiet
        // while the transport closes.
        loggedIn = false;
        stats.logoutSource = SDKStatistics.LogoutSource.USER_INVOKE;
        ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .unregisterNetworkCallback(networkCallback);
        // Holds the same monitor as joinWhenReady and onEvent. Nulling the field lets the next
        // login's join create a new transport.
        synchronized (this) {
            if (transport != null) {
                transport.destroy();
                transport = null;
            }
        }
        // The data channel and client are replaced by the next login, so they are closed here and
        // not reused.
        dataChannel.destroy();
        client.close();
        return true;
    }

    @Override
    public void destroy() {
        // Ends with logout, which simply returns false when not in a room. The threads are stopped
        // only if some login ever made them.
        logout();
        stats.destroyed = true;
        displays.clear();
        if (executor != null) {
            executor.shutdown();
            signalExecutor.shutdown();
            signalThread.quitSafely();
        }
    }

    @Override
    public IRtcVideoViewEntry videoView() {
        // Each call makes a new view; getRenderView returns null until init is called.
        return new RtcVideoView();
    }

    @Override
    public void setLocalDisplay(IRtcVideoViewEntry view) {
        if (client != null && view != null) {
            // Only views from videoView() pass the cast. Before the first login there is no
            // client, so the call is ignored.
            client.setLocalSink((RtcVideoView) view);
        }
    }

    @Override
    public void setRemoteDisplay(IRtcVideoViewEntry view, long uid) {
        // The display is looked up on every frame, so one set or replaced after rendering has
        // begun still receives frames.
        displays.put(uid, (RtcVideoView) view);
    }

    @Override
    public void removeRemoteDisplay(long uid) {
        // Removing the display only stops the frames from reaching a view; the sink stays on the
        // track.
        displays.remove(uid);
    }

    @Override
    public void startPreview() {
        if (client != null) {
            // Like most media controls here, this does nothing before a login has created the
            // client.
            client.startVideo();
        }
    }

    @Override
    public void stopPreview() {
        if (client != null) {
            client.stopVideo();
        }
    }

    /** Local video comes from the external-frame capturer; there is no camera to switch. */
    @Override
    public void switchCamera() {
        Logger.i(TAG, "switchCamera: no camera capturer");
    }

    @Override
    public void muteMicphone(boolean mute) {
        if (client != null) {
            // Mute true calls setAudioEnabled(false), and mute false calls setAudioEnabled(true).
            client.setAudioEnabled(!mute);
        }
    }

    @Override
    public void enableMicCapture(boolean enable) {
        if (client != null) {
            client.enableMediaTrack(enable, "audio");
        }
    }

    /** Mutes the remote audio's playout; kept for a room not yet joined. */
    @Override
    public void muteSpeaker(boolean mute) {
        Logger.i(TAG, "muteSpeaker " + mute);
        // The flag is stored even without a client so that login can apply it.
        speakerMuted = mute;
        if (client != null) {
            client.setSpeakerMute(mute);
        }
    }

    /** Routes playout to the loudspeaker through the platform; the RTC audio manager's headset routing may take this over. */
    @Override
    public void setEnableSpeakerphone(boolean enable) {
        // Before initWithAppId there is no context, so the call is ignored.
        if (context != null) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(enable);
        }
    }

    // ---- signalling transport ----

    private synchronized void joinWhenReady() {
        // Runs after each local description. It returns until the signal model is ready, and
        // returns once a transport exists, so the join goes out at most once per login.
        if (transport != null || !loggedIn || !signal.isReadyToJoin()) {
            return;
        }
        // Kept in a field so that onMessage can match the answer's transaction id and read the
        // stream list.
        join = signal.buildJoinTransaction();
        IRtcTransport.Config config = new IRtcTransport.Config();
        config.url = signal.buildSignalUrl(room.signalUrl, false);
        // The transport is given 10000 ms to connect.
        config.connectTimeoutMs = 10000;
        // the registry's ids follow the modes' order: 0 WebSocket (TCP), 1 QUIC, 2 KCP (UDP)
        transport = RtcRegistry.createTransport(channel.signalChannelMode.ordinal());
        // The transport is created with this object as its callback before connecting, so its open
        // and error events reach onEvent.
        transport.create(this, config);
        transport.connect();
    }

    @Override
    public synchronized void onEvent(int what, long code, String reason) {
        // Event 0 means the transport opened and the join text is sent. Events 3 and 2 are
        // reported as a channel I/O error and as discarded by the remote, but only while logged
        // in.
        if (what == 0 && transport != null) {
            stats.websocketOpenedMs = System.currentTimeMillis();
            // The join is never null here, because the transport is only created after the join is
            // built.
            transport.send(join.content.toString());
            stats.websocketReadyMs = System.currentTimeMillis();
        } else if (what == 3 && loggedIn) {
            stats.notifyError(Constants.ERR_CHANNEL_IO_EXCEPTION, (int) code, reason, room.eventHandler);
        } else if (what == 2 && loggedIn) {
            stats.notifyError(Constants.ERR_CHANNEL_DISCARD_BY_REMOTE, (int) code, reason, room.eventHandler);
        }
    }

    /** The join answer: the server's side of each participant, or why the join was refused. */
    @Override
    public void onMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            // Messages before the join, and answers to any other transaction, are ignored.
            if (join == null || !join.transactionId.equals(msg.optString("transaction"))) {
                return;
            }
            JSONObject error = msg.optJSONObject("error");
            // A refused join is reported with the server's code and reason, and no connection gets
            // an answer.
            if (error != null) {
                stats.notifyError(Constants.ERR_LOGIN_ROOM_PARAMS, error.optInt("code"), error.optString("reason"),
                        room.eventHandler);
                return;
            }
            stats.roomEnteredMs = System.currentTimeMillis();
            // A missing data object throws; the exception is caught below and only logged, and the
            // join stays pending.
            JSONObject data = msg.getJSONObject("data");
            // The room id becomes 0 when the answer has none.
            channel.roomId = data.optLong("roomId");
            stats.setRoom(BigInteger.valueOf(channel.userId), channel.roomId);
            // Each participant becomes the server side of one connection. The fingerprint is the
            // algorithm, a space and the value, as in "sha-256 AB:CD". The publisher's handle is
            // saved so that onIceConnected can match it.
            for (SignalChannelModel.ParticipantInfo p : signal.parseParticipants(data)) {
                SignalChannelModel.ConnectionInfo server = new SignalChannelModel.ConnectionInfo();
                server.serverIp = p.serverIp;
                server.serverPort = p.port;
                server.iceUfrag = p.iceUfrag;
                server.setup = p.dtlsRole;
                server.fingerprint = p.algorithm + " " + p.fingerprint;
                BigInteger handle = BigInteger.valueOf(p.handleId);
                if (p.isPublisher()) {
                    dataChannel.publisher_handleId = handle;
                    signal.channelState.publisherParticipant = p;
                    client.publisherMockSetAnswer(handle, server);
                } else if (p.isSubscriber()) {
                    // the streams sent with the join, as the server forwards them
                    @SuppressWarnings("unchecked")
                    ArrayList<SignalChannelModel.StreamInfo> streams =
                            (ArrayList<SignalChannelModel.StreamInfo>) join.message.obj;
                    dataChannel.subscriber_handleId = handle;
                    dataChannel.setSignalChannels(streams);
                    signal.channelState.subscriberParticipant = p;
                    client.subscriberMockOfferAnswer(handle, streams, server);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "join answer: " + message, e);
        }
    }

    // ---- peer connections ----

    @Override
    public void onLocalDescription(SessionDescription sdp, BigInteger handleId, boolean isHttpsCheckH264,
                                   JanusConnection connection) {
        connection.addDataChannelListener(dataChannel);
        // The VALUE_100 handle is the publisher connection made at login; any other handle carries
        // the subscriber's offer and answer. Both results are stored in the signal state for the
        // join.
        if (JanusConnection.VALUE_100.equals(handleId)) {
            signal.channelState.publisherInfo = channel.streamConfig = connection.parsePublisherOffer(sdp.end);
        } else {
            signal.channelState.subscriberInfo = connection.parseSubscriberOfferAnswer(sdp.end);
        }
        // Each description may be the one that completes readiness, so the join is attempted
        // again.
        joinWhenReady();
    }

    @Override
    public void onIceConnected(BigInteger handleId) {
        // Only the publisher's ICE success completes the login. Before the answer the saved handle
        // is null, so equals is false.
        if (handleId.equals(dataChannel.publisher_handleId)) {
            room.onLoginSuccess(channel, stats, true);
        }
    }

    @Override
    public void onIceDisconnected(BigInteger handleId) {
        // A break and a failure both report disconnected; only the reason code differs.
        room.eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED,
                Constants.CONNECTION_CHANGED_ICE_BREAK);
    }

    @Override
    public void onIceFailed(BigInteger handleId) {
        room.eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED,
                Constants.CONNECTION_CHANGED_ICE_FAIL);
    }

    @Override
    public void onPeerConnectionError(BigInteger handleId, String error) {
        // Engine errors are reported as internal errors with code 0.
        stats.notifyError(Constants.ERR_INTERNAL, 0, error, room.eventHandler);
    }

    /** A subscribed video mid: its frames go to the display of the user it carries. */
    @Override
    public void onRemoteRender(JanusConnection connection, String mid) {
        // Nothing is attached when onSubscribeStream has not yet mapped this mid to a user.
        VideoTrack track = connection.remoteVideoTracks.get(mid);
        Long uid = videoFeeds.get(mid);
        if (track != null && uid != null) {
            track.addSink(frame -> {
                // Set.add is true only on a user's first frame, so the first-frame size is
                // reported once per user.
                if (firstFrames.add(uid)) {
                    room.eventHandler.onFirstVideoFrame(uid, frame.getBuffer().getWidth(), frame.getBuffer().getHeight());
                }
                RtcVideoView display = displays.get(uid);
                if (display != null) {
                    display.onFrame(frame);
                }
            });
        }
    }

    @Override
    public void onRecvSEI(byte[] data, long timestampMs) {
        // A seiUser of 0 means no video stream has been subscribed yet, and the SEI is dropped.
        if (seiUser != 0) {
            room.eventHandler.onRecvSEI(seiUser, data);
        }
    }

    @Override
    public void onAudioRecordError(int code, String message) {
        room.eventHandler.onError(Constants.ERR_AUDIO_DEVICE_RECORD, message, null);
    }

    /**
     * This and the other empty overrides below are events this room does not report.
     */
    @Override
    public void onSubscribeCreateAnswer(SessionDescription sdp, BigInteger handleId) {
    }

    @Override
    public void onPeerConnectionClosed() {
        Logger.i(TAG, "peer connections closed");
    }

    @Override
    public void onPeerConnectionStatsReady(StatsReport[] reports, BigInteger handleId,
                                           ArrayList<RtcEngine.StatsEventType> types) {
    }

    @Override
    public void onRemoteStreamStats(String type, String mid) {
    }

    @Override
    public void onRemoteData(ByteBuffer data) {
    }

    @Override
    public void onShareScreenStart(int code, String message) {
    }

    @Override
    public void onShareScreenStop(int code, String message) {
    }

    // ---- data-channel signalling ----

    @Override
    public void onUserJoinedRoom(Constants.RtcRoomUserInfo user) {
        // A value of 0 means unset, so only the first remote join is timed.
        if (stats.userJoinedMs == 0) {
            stats.userJoinedMs = System.currentTimeMillis();
        }
        room.eventHandler.onRemoteUserJoinRoom(user.userId, user.userName);
    }

    @Override
    public void onPublisherLeave(long userId, long handleId) {
        // Removes one mid entry mapped to this user. Clearing firstFrames makes a rejoin report
        // its first frame again.
        videoFeeds.values().remove(userId);
        firstFrames.remove(userId);
        room.eventHandler.onRemoteUserLeaveRoom(userId, "");
    }

    @Override
    public void onSubscribeStream(ArrayList<TransceiverInfo> infos) {
        // Only the first subscription is timed.
        if (stats.subscribeMs == 0) {
            stats.subscribeMs = System.currentTimeMillis();
        }
        for (TransceiverInfo info : infos) {
            long uid = info.feedId.longValue();
            if ("video".equals(info.type)) {
                videoFeeds.put(info.mid, uid);
                // With several video users, SEI is attributed to the one whose video was
                // subscribed last.
                seiUser = uid;
                room.eventHandler.onRemoteUserVideoAvailable(uid, info.display, true);
            } else if ("audio".equals(info.type)) {
                room.eventHandler.onRemoteUserAudioAvailable(uid, info.display, true);
            }
        }
    }

    /** A remote user's streams started or stopped sending (muted). */
    @Override
    public void onUserBroadcastState(UserStreamState state) {
        // Other stream types are ignored; sending false tells the handler the stream is muted.
        for (StreamInfo stream : state.streams) {
            if (stream.streamType == StreamType.VIDEO_TYPE) {
                room.eventHandler.onRemoteUserVideoAvailable(state.userId, state.nickname, stream.sending);
            } else if (stream.streamType == StreamType.AUDIO_TYPE) {
                room.eventHandler.onRemoteUserAudioAvailable(state.userId, state.nickname, stream.sending);
            }
        }
    }

    @Override
    public void onReceiveUserCustomMessage(CustomMessage msg) {
        room.eventHandler.onUserMessage(msg.fromId, msg.message);
    }

    /** The server shut this user's session down. */
    @Override
    public void onError(int code, JSONObject msg) {
        // The message's own code is used when present, with the callback's code as the fallback.
        stats.reportErrorLog(Constants.ERR_CHANNEL_DISCARD_BY_REMOTE, msg.optInt("code", code), msg.optString("reason"),
                room.eventHandler);
    }

    @Override
    public void onMediaState(long handleId, long feedId, String mid, String type, boolean receiving) {
    }

    @Override
    public void onSlowLink(String mid, String type, int nacks, boolean upLink, long handleId) {
    }

    @Override
    public void onWebrtcUp(long feedId, String clientUdpIp) {
    }

    @Override
    public void onPublished(ArrayList<TransceiverInfo> infos) {
    }

    @Override
    public void onUnpublished(ArrayList<TransceiverInfo> infos) {
    }

    @Override
    public void onUnSubscribeStream(ArrayList<TransceiverInfo> infos) {
    }

    /**
     * A view video frames are rendered to. It reports a stall once frames come again after more
     * than STUCK_MS without any.
     */
    static class RtcVideoView implements IRtcVideoViewEntry, VideoSink {
        /**
         * For example, frames at 1000 and 1700 ms give a gap of 700, which is over 500, so
         * onVideoStuck(700) is called. Frames at 1000 and 1400 report nothing.
         */
        private static final long STUCK_MS = 500;
        private View view;
        private ScalingType scalingType;
        private VideoStuckCallback stuckCallback;
        private long lastFrameMs;

        @Override
        public View getRenderView() {
            return view;
        }

        @Override
        public void init(Context context) {
            // Only the first init makes the view; later calls keep it even with another context.
            if (view == null) {
                view = new SurfaceView(context);
            }
        }

        @Override
        public void setVideoScaleType(ScalingType scalingType) {
            this.scalingType = scalingType;
        }

        @Override
        public void setVideoStuckCallback(VideoStuckCallback callback) {
            stuckCallback = callback;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            // elapsedRealtime is monotonic, so wall-clock changes do not produce false stalls.
            long now = SystemClock.elapsedRealtime();
            // A local copy, so a callback set to null between the check and the call cannot be
            // dereferenced.
            VideoStuckCallback callback = stuckCallback;
            // The very first frame only records its time, because lastFrameMs is still 0.
            if (lastFrameMs > 0 && now - lastFrameMs > STUCK_MS && callback != null) {
                callback.onVideoStuck(now - lastFrameMs);
            }
            lastFrameMs = now;
            if (view != null) {
                // postInvalidate may be called from a non-UI thread; it asks the view to redraw.
                view.postInvalidate();
            }
        }
    }
}
