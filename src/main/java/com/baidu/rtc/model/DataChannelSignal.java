/*
 * Carries room signalling over WebRTC data channels. Requests and user messages are built as JSON,
 * framed by buildMessageBuffer and sent on the channel registered under an integer type, while
 * onMessage parses each incoming JSON message and dispatches it by its "type" field.
 * transactionMap pairs each outgoing request with its reply by transaction id, so the reply can
 * run the request's success callback. streamList keeps remote publishers, and audioTracksMap and
 * videoTracksMap record which subscriber-connection mid each feed occupies. Subscriptions asked
 * for before subscriber ICE reaches CONNECTED or COMPLETED wait in subscribeTask until
 * onIceConnectState replays them.
 */
package com.baidu.rtc.model;

import android.os.Handler;
import android.text.TextUtils;

import com.baidu.rtc.JanusConnection;
import com.baidu.rtc.JanusTransaction;
import com.baidu.rtc.base.log.Logger;
import com.baidu.rtc.listener.DataChannelListener;
import com.baidu.rtc.model.data.SChannelData;
import com.quavito.BRTCSetting;
import com.quavito.DataChannel;
import com.quavito.Logging;
import com.quavito.PeerConnection;
import com.quavito.rain;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives data-channel events through onOpen, onMessage, onConnection and onIceConnectState, and
 * exposes send and subscribe methods that share the same channel map and transaction map. Most
 * methods read mRoomInfo without a null check, and the subscribe paths also read mSubscribeConn
 * that way, so both must be set before those paths run.
 */
public class DataChannelSignal implements DataChannelListener {

    /**
     * Tag for logDebug and for the direct Logging calls; logDebug prints only when debug logging
     * is enabled, while the Logging.w warnings are written regardless.
     */
    private static final String LOG_TAG = "brtc_DataChannel";

    /**
     * Values of the top-level "type" field. The client signal type is put on outgoing requests and
     * also routes their replies into dealClientSignal. onMessage has a branch for every type here
     * except SERVER_SIGNAL_TYPE, and a message of any unmatched type is dropped without a log.
     */
    private static final String CLIENT_SIGNAL_TYPE = "BRTC_CLIENT_SIGNAL";
    private static final String SERVER_SIGNAL_TYPE = "BRTC_SERVER_SIGNAL";
    private static final String SERVER_P2P_EVENT_TYPE = "BRTC_SERVER_P2P_EVENT";
    private static final String CLIENT_BROADCAST_EVENT_TYPE = "BRTC_CLIENT_BROADCAST_EVENT";
    private static final String SERVER_BROADCAST_EVENT_TYPE = "BRTC_SERVER_BROADCAST_EVENT";
    private static final String CLIENT_P2P_EVENT_TYPE = "BRTC_CLIENT_P2P_EVENT";
    private static final String CLIENT_MESSAGE_TYPE = "BRTC_CLIENT_MESSAGE";
    private static final String CLIENT_UNRELIABLE_MESSAGE_TYPE = "BRTC_CLIENT_UNRELIABLE_MESSAGE";
    private static final String CLIENT_P2P_MESSAGE_TYPE = "BRTC_CLIENT_P2P_MESSAGE";

    /**
     * Pending requests by transaction id. Each request builder puts its transaction here just
     * before sending, dealClientSignal removes it when a reply carries the same id, and destroy
     * clears the map. An entry that never gets a reply stays until destroy.
     */
    private final ConcurrentHashMap<String,JanusTransaction> transactionMap = new ConcurrentHashMap<>();
    /**
     * Open channels keyed by the integer type passed to onOpen. sendMessage and shutdownChannel
     * look channels up with the same integers, and a type with no open channel makes the send
     * return false.
     */
    private final ConcurrentHashMap<Integer, DataChannel> dataChannels = new ConcurrentHashMap<>();

    /**
     * Handle ids of the two peer connections, public so the owner can set them; both start at 0.
     * onIceConnectState matches event handle ids against them. subscriber_handleId is sent as
     * handle_id in subscriber requests, while publisher_handleId is used by
     * subscribeStreamsByType. If both hold the same value, an ICE event counts only as a publisher
     * event.
     */
    public BigInteger subscriber_handleId = BigInteger.valueOf(0);
    public BigInteger publisher_handleId = BigInteger.valueOf(0);

    private JanusConnection mConn = null;
    /**
     * Subscriber connection captured by onConnection. Its remoteAudioTracks and remoteVideoTracks
     * keys are the pool of mids that findAllocMid, checkSubscribeMore and
     * onRemotePublishStreamAuto work from, and the posted render and stats calls go to its
     * eventListener. It stays null until a connection with the subscriber peer id arrives.
     */
    private JanusConnection mSubscribeConn = null;
    private DataChannelSignal.Callback mCallback;

    /**
     * Set by setChannelConfig; subscribeStreamsByType parses its streamConfig and returns false
     * while it is null.
     */
    private SChannelData.ChannelConfig channelConfig = null;
    /**
     * Consulted just before a manual subscribe: the entry with state 1 whose mid equals the newly
     * allocated video mid supplies the ssrc passed to BRTCSetting.clearVideoTransport. When this
     * list is null, that step is skipped.
     */
    private ArrayList<SignalChannelModel.StreamInfo> signalChannels;

    /**
     * Allocation tables mapping a subscriber-connection mid to the feed (publisher user id) bound
     * to it; a mid that is present is taken. findAllocMid adds entries, unsubscribeStreams and
     * onUserLeave remove them by value, and getStreamId, hasStreamMid, checkStreamExist and
     * checkSubscribeMore read them.
     */
    private ConcurrentHashMap<String, Long> videoTracksMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Long> audioTracksMap = new ConcurrentHashMap<>();

    private SChannelData.RoomInfo mRoomInfo;
    /**
     * Remote publishers and their advertised streams. It is filled by the server "joined",
     * "published" and "publishers" events and emptied per user by onUserLeave. subscribeRemoteUser
     * and the parked manual tasks act only on users present here.
     */
    private StreamList streamList = new StreamList();
    /**
     * Deferred subscriptions keyed by buildKey(user id, type name), e.g. "42_video", so at most
     * one task waits per user and media type. The map is drained by onIceConnectState and cleared
     * by destroy.
     */
    private ConcurrentHashMap<String, Runnable> subscribeTask = new ConcurrentHashMap<>();

    /**
     * Last ICE states reported for each handle; both start at NEW. Until a CONNECTED or COMPLETED
     * report arrives for subscriber_handleId, every subscribe attempt is parked.
     */
    private PeerConnection.IceConnectionState subscriber_iceState
            = PeerConnection.IceConnectionState.NEW;
    private PeerConnection.IceConnectionState publisher_iceState
            = PeerConnection.IceConnectionState.NEW;

    /**
     * Set once by destroy. After that, postRunnable stops posting, and subscribe runnables that
     * were already posted return early when they run.
     */
    private boolean isDestroyed = false;
    /**
     * Handler that receives the render and stats runnables; when it is null, postRunnable drops
     * them.
     */
    private Handler mHandler;

    public  interface Callback {
        /**
         * Bit-mask helpers: for example, addFlag(4, 2) gives 6, hasFlag(6, 4) is true, and
         * delFlag(6, 4) gives 2.
         */
        static int addFlag(int flag, int mask){ return flag | mask; }
        static int delFlag(int flag, int mask){ return flag & ~mask; }
        static boolean hasFlag(int flag, int mask){ return (flag & mask) != 0; }

        /**
         * One media stream. In manual subscription, mid holds the subscriber-connection mid and
         * feedMid holds the publisher's mid; in parsed server events, mid is the publisher's mid.
         * streamType starts as NULL_TYPE, which mediaTypeName turns into "".
         */
        class StreamInfo {
            public String mid;
            public boolean sending;
            public int streamType = StreamType.NULL_TYPE;
            public boolean receive;
            public boolean connected;
            public long ssrc;
            public String codec;
            public int payloadType;
            public String method;
            public int mindex;
            public String feedMid;

            public StreamInfo() {}

            public StreamInfo(int streamType, String mid, String feedMid, int mindex) {
                this.streamType = streamType;
                this.mid = mid;
                this.feedMid = feedMid;
                this.mindex = mindex;
            }

            /**
             * Serializes only type, mid and sending, as configureStreams sends them. A JSON error
             * is printed and the partly filled object is still returned.
             */
            public JSONObject toJson() {
                JSONObject jo = new JSONObject();
                try {
                    jo.put("type", mediaTypeName(streamType));
                    jo.put("mid", mid);
                    jo.put("sending", sending);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return jo;
            }
        }

        /**
         * publishMode holds a parsePublishMode value, so "av" is stored as 6, the OR of the audio
         * and video bits.
         */
        class Publisher {
            public long userId;
            public String display;
            public String attribute;
            public int publishMode;
            public ArrayList<StreamInfo> streams = new ArrayList<>();
        }

        class UserEvent {
            public long userId;
            public String nickname;
            public ArrayList<StreamInfo> streams = new ArrayList<>();
        }

        class UserStreamState {
            public long userId;
            public String nickname;
            public String attribute;
            public ArrayList<StreamInfo> streams = new ArrayList<>();
        }

        /**
         * Source-retention annotations used only to hold int constants. SHUT_DOWN is the code that
         * dealServerP2PEvent passes to onError for a "shutdown" event.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface ErrorInfo {
            int SHUT_DOWN = 504;
        }

        /**
         * The values are separate bits (2, 4, 8), which lets parsePublishMode OR audio and video
         * together. NULL_TYPE marks a type string that parseStreamType did not recognise.
         */
        @Retention(RetentionPolicy.SOURCE)
        @interface StreamType {
            int NULL_TYPE = -1;
            int AUDIO_TYPE = 4;
            int VIDEO_TYPE = 2;
            int DATA_TYPE = 8;
        }

        /**
         * A user message. sendUserMessage sets broadcast when toId is 0, and dealUserMessage fills
         * broadcast and reliable from the message type it arrived as.
         */
        class CustomMessage {
            public long fromId;
            public long toId;
            public String message;
            public boolean broadcast;
            public boolean reliable;
        }

        /**
         * Callback methods are called directly on the thread that delivers onMessage or
         * onIceConnectState. Only the render and stats calls to the subscriber connection's
         * listener are posted to mHandler.
         */
        void onMediaState(long handleId, long feedId, String mid, String type, boolean receiving);
        void onSlowLink(String mid, String type, int nacks, boolean upLink, long handleId);
        void onWebrtcUp(long feedId, String clientUdpIp);
        void onPublished(ArrayList<TransceiverInfo> infos);
        void onUnpublished(ArrayList<TransceiverInfo> infos);

        void onSubscribeStream(ArrayList<TransceiverInfo> infos);
        void onUnSubscribeStream(ArrayList<TransceiverInfo> infos);

        void onUserBroadcastState(UserStreamState userStreamState);

        void onPublisherLeave(long userId, long handleId);
        void onUserJoinedRoom(Constants.RtcRoomUserInfo clientInfo);
        void onReceiveUserCustomMessage(CustomMessage msg);
        void onError(int code, JSONObject msg);
    }

    /**
     * Publisher records keyed by user id. For a user already present, addPublisher replaces a
     * stored stream of the same type rather than adding a second one.
     */
    public static class StreamList {
        private ConcurrentHashMap<Long, DataChannelSignal.Callback.Publisher> publishers = new ConcurrentHashMap<>();

        public boolean hasPublisher(long userId) {
            return publishers.containsKey(userId);
        }

        public boolean isEmpty() {
            return publishers.isEmpty();
        }

        /**
         * For a new user, only userId and a reference to the caller's streams list are stored. The
         * stored record's display, attribute and publishMode therefore keep their defaults, and
         * later changes to that list show through.
         */
        public void addPublisher(DataChannelSignal.Callback.Publisher publisher) {
            if (!publishers.containsKey(publisher.userId)) {
                DataChannelSignal.Callback.Publisher copy = new DataChannelSignal.Callback.Publisher();
                copy.userId = publisher.userId;
                copy.streams = publisher.streams;
                publishers.put(publisher.userId, copy);
                return;
            }
            // Merge for a known user: an incoming type already stored replaces the first stored
            // stream of that type, and new types are appended. Example: stored [audio a1, video
            // v1] and incoming [video v2, data d1] split into replace [v2] and new [d1]; v1 is
            // removed, v2 added, then d1 appended, leaving [a1, v2, d1].
            DataChannelSignal.Callback.Publisher existing = publishers.get(publisher.userId);
            ArrayList<DataChannelSignal.Callback.StreamInfo> newStreams = new ArrayList<>();
            ArrayList<DataChannelSignal.Callback.StreamInfo> replaceStreams = new ArrayList<>();
            for (DataChannelSignal.Callback.StreamInfo stream : publisher.streams) {
                if (!hasStreamType(publisher.userId, stream.streamType)) {
                    newStreams.add(stream);
                    continue;
                }
                replaceStreams.add(stream);
            }
            // 同类型的旧流替换为新流
            for (DataChannelSignal.Callback.StreamInfo stream : replaceStreams) {
                // The break right after remove stops iteration over a list that was just changed;
                // removing and continuing could throw ConcurrentModificationException.
                for (DataChannelSignal.Callback.StreamInfo old : existing.streams) {
                    if (stream.streamType == old.streamType) {
                        existing.streams.remove(old);
                        logDebug("StreamList remove old item, type:" + mediaTypeName(old.streamType)
                                + ", mid:" + old.mid);
                        break;
                    }
                }
                logDebug("StreamList add New item, type:" + mediaTypeName(stream.streamType) + ", mid:" + stream.mid);
                existing.streams.add(stream);
            }
            existing.streams.addAll(newStreams);
        }

        public void removePublisher(long userId) {
            if (publishers.containsKey(userId)) {
                publishers.remove(userId);
                logDebug("StreamList remove uid:" + userId);
            }
        }

        public void clear() {
            publishers.clear();
        }

        /**
         * Returns false when the user is unknown or has no streams; otherwise it does a linear
         * scan for a matching type.
         */
        private boolean hasStreamType(long userId, int streamType) {
            if (!publishers.containsKey(userId)) {
                return false;
            }
            DataChannelSignal.Callback.Publisher publisher = publishers.get(userId);
            if (publisher.streams.size() == 0) {
                return false;
            }
            for (DataChannelSignal.Callback.StreamInfo stream : publisher.streams) {
                if (stream.streamType == streamType) {
                    return true;
                }
            }
            return false;
        }

        public DataChannelSignal.Callback.Publisher getPublisher(long userId) {
            return publishers.get(userId);
        }
    }

    /**
     * Clears state so later callbacks find nothing old. The video transport call is wrapped so any
     * Throwable is printed and the clearing still runs. Parked tasks, publishers, pending
     * transactions and channel references are then dropped. The track maps, ICE states and handle
     * ids are left as they are. Finally, isDestroyed blocks postRunnable.
     */
    public void destroy() {
        try {
            if (rain.ke()) {
                BRTCSetting.destroyVideoTransport();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        subscribeTask.clear();
        streamList.clear();
        transactionMap.clear();
        dataChannels.clear();

        isDestroyed = true;
        logDebug("DataChannelSignal destroy!");
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * Joins id and type with "_": buildKey(42L, "video") gives "42_video", and a null id gives
     * "null_video".
     */
    public static String buildKey(Long id, String type) {
        return id + "_" + type;
    }

    /**
     * Returns the feed id bound to a subscriber mid, searching the audio or video map as the type
     * says. Example: with audioTracksMap {"1" -> 42}, getStreamId("1", "audio") is 42 and
     * getStreamId("1", "video") is 0. An empty type, a type other than audio or video, or an
     * unallocated mid gives 0. mid must be non-null when the type is audio or video.
     */
    public long getStreamId(String mid, String type) {
        if (TextUtils.isEmpty(type)) {
            return 0;
        }
        if (DataChannelSignal.parseStreamType(type) == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
            for (Map.Entry<String, Long> entry : audioTracksMap.entrySet()) {
                if (mid.equals(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        if (DataChannelSignal.parseStreamType(type) == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
            for (Map.Entry<String, Long> entry : videoTracksMap.entrySet()) {
                if (mid.equals(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return 0;
    }

    /**
     * Same lookup as getStreamId, but answers only whether the mid is allocated; an empty or
     * non-media type gives false.
     */
    public boolean hasStreamMid(String mid, String type) {
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        if (DataChannelSignal.parseStreamType(type) == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
            for (Map.Entry<String, Long> entry : audioTracksMap.entrySet()) {
                if (mid.equals(entry.getKey())) {
                    return true;
                }
            }
        }
        if (DataChannelSignal.parseStreamType(type) == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
            for (Map.Entry<String, Long> entry : videoTracksMap.entrySet()) {
                if (mid.equals(entry.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a configure request on the subscriber handle that turns receiving on or off per mid.
     * Example: streams [video m1, audio m2] with subAudio false and subVideo true yield m1 with
     * receive true and m2 with receive false; other types are skipped. True means the request was
     * handed to the channel, and the reply is only logged. A null or all-non-media list gives
     * false.
     */
    public boolean setRemotePlayState(final long uid, CopyOnWriteArrayList<TransceiverInfo> streams, boolean subAudio, boolean subVideo) {
        logDebug("setRemotePlayState, uid:" + uid + ", hasAudio:" + subAudio + ", hasVideo:" + subVideo);
        ArrayList<DataChannelSignal.Callback.StreamInfo> list = new ArrayList<>();

        if (streams == null) {
            return false;
        }

        for(TransceiverInfo info : streams) {
            if (parseStreamType(info.type) == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
                DataChannelSignal.Callback.StreamInfo videoInfo = new DataChannelSignal.Callback.StreamInfo();
                videoInfo.streamType = DataChannelSignal.Callback.StreamType.VIDEO_TYPE;
                videoInfo.mid = info.mid;
                videoInfo.receive = subVideo;
                list.add(videoInfo);
            }
            if (parseStreamType(info.type) == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
                DataChannelSignal.Callback.StreamInfo audioInfo = new DataChannelSignal.Callback.StreamInfo();
                audioInfo.streamType = DataChannelSignal.Callback.StreamType.AUDIO_TYPE;
                audioInfo.mid = info.mid;
                audioInfo.receive = subAudio;
                list.add(audioInfo);
            }
        }
        if (list.size() == 0) {
            logDebug("setRemotePlayState not found stream info, " + uid);
            return false;
        }
        // sendReceiveConfig stores this transaction, so dealClientSignal can run the callback when
        // the reply arrives.
        JanusTransaction jt = new JanusTransaction();
        jt.successCallback = new JanusTransaction.SuccessCallback() {
            @Override
            public void success(JSONObject response) {
                logDebug("pauseResumeSubscribe, response:" + response.toString());
            }
        };
        sendReceiveConfig(jt, subscriber_handleId.longValue(), list);

        return true;
    }

    /**
     * Picks the wanted types from uid's stored record and hands them to manualSubscribeStreams,
     * which may still park, skip or allocate. The argument order is video then audio, the reverse
     * of setRemotePlayState. True means the user was found, even if no stream matched the flags.
     */
    public boolean subscribeRemoteUser(final long uid, boolean subVideo, boolean subAudio) {
        if (streamList.isEmpty()) {
            return false;
        }

        if (!streamList.hasPublisher(uid)) {
            return false;
        }

        DataChannelSignal.Callback.Publisher publisher = streamList.getPublisher(uid);
        if (publisher != null) {
            ArrayList<DataChannelSignal.Callback.StreamInfo> list = new ArrayList<>();
            for (DataChannelSignal.Callback.StreamInfo stream : publisher.streams) {
                logDebug("subscribeRemoteUser, type: " + mediaTypeName(stream.streamType) + ", mid:" + stream.mid);
                if (stream.streamType == DataChannelSignal.Callback.StreamType.VIDEO_TYPE
                        && subVideo) {
                    list.add(stream);
                } else if (stream.streamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE
                        && subAudio) {
                    list.add(stream);
                }
            }

            // The stored StreamInfo objects are reused, so their mid is the publisher's mid.
            // manualSubscribeStreams allocates the subscriber mid and records this one as feedMid.
            DataChannelSignal.Callback.Publisher subPublisher = new DataChannelSignal.Callback.Publisher();
            subPublisher.streams = list;
            subPublisher.userId = uid;
            subPublisher.display = publisher.display;
            manualSubscribeStreams(subPublisher);

            logDebug("subscribeRemoteUser, hasVideo:" + subVideo
                    + ", hasAudio:" + subAudio
                    + ", list:" + list.size());
            return true;
        }
        return false;
    }

    /**
     * Sends an unsubscribe for the given mids on the subscriber handle. The track-map cleanup and
     * onUnSubscribeStream happen only when the reply arrives. streams must be non-null, and an
     * empty list returns false without sending.
     */
    public boolean unsubscribeStreams(final long uid, final ArrayList<TransceiverInfo> streams) {
        if (streams.isEmpty()) {
            return false;
        }
        ArrayList<DataChannelSignal.Callback.StreamInfo> list = new ArrayList<>();
        for (TransceiverInfo info : streams) {
            DataChannelSignal.Callback.StreamInfo streamInfo = new DataChannelSignal.Callback.StreamInfo();
            streamInfo.streamType = parseStreamType(info.type);
            streamInfo.mid = info.mid;
            list.add(streamInfo);
        }
        JanusTransaction jt = new JanusTransaction();
        jt.successCallback = new JanusTransaction.SuccessCallback() {
            @Override
            public void success(JSONObject response) {
                logDebug("ubSubscribeRemoteUser, feedId:" + uid + ",response:" + response.toString());
                for (TransceiverInfo info : streams) {
                    if (DataChannelSignal.parseStreamType(info.type) == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
                        // values().remove drops one entry whose value equals uid, so each listed
                        // stream frees one mid of its type held by this feed, whichever mid that
                        // is; the mid in info is not used for the lookup.
                        videoTracksMap.values().remove(uid);
                        logDebug("ubSubscribeRemoteUser, remove video track, feedId:" + uid);
                    } else if (DataChannelSignal.parseStreamType(info.type) == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
                        audioTracksMap.values().remove(uid);
                        logDebug("ubSubscribeRemoteUser, remove audio track, feedId:" + uid);
                    }
                }

                // Reports the caller's list as given; mCallback is called here without a null
                // check.
                mCallback.onUnSubscribeStream(streams);

            }
        };

        sendUnsubscribe(jt, subscriber_handleId.longValue(), list);

        return true;
    }

    /**
     * Broadcasts this user's stream list on channel 4 as a client broadcast event named
     * "userstreamstate", with each stream written as {mid, sending, type}. A build error is
     * printed and nothing is sent, and the send result is not returned.
     */
    public void sendUserStreamState(DataChannelSignal.Callback.UserStreamState userStreamState) {
        try {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();

            msg.put("type", CLIENT_BROADCAST_EVENT_TYPE);
            data.put("event","userstreamstate");

            data.put("userId", userStreamState.userId);
            data.put("nickname", userStreamState.nickname);
            data.put("roomId", mRoomInfo.roomId);

            // streams
            JSONArray streams = new JSONArray();
            for (DataChannelSignal.Callback.StreamInfo stream : userStreamState.streams) {
                JSONObject jo = new JSONObject();
                jo.put("mid", stream.mid);
                jo.put("sending", stream.sending);
                jo.put("type", mediaTypeName(stream.streamType));
                streams.put(jo);
            }
            data.put("streams", streams);

            msg.put("data", data);

            sendMessage(msg.toString(), 4);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * toId 0 means everyone, and the sender id comes from mRoomInfo; sendMessageInternal picks the
     * message type and channel.
     */
    public void sendUserMessage(String message, long toId, boolean reliable) {
        DataChannelSignal.Callback.CustomMessage customMsg = new DataChannelSignal.Callback.CustomMessage();
        customMsg.broadcast = toId == 0;
        customMsg.fromId = mRoomInfo.userId;
        customMsg.message = message;
        customMsg.toId = toId;
        customMsg.reliable = reliable;
        sendMessageInternal(customMsg);
    }

    /**
     * Returns false when no channel is open for type or the message is empty. Otherwise it frames
     * the text with buildMessageBuffer and returns what DataChannel.send reports, with the buffer
     * flagged binary. The null check after containsKey covers a channel removed in between, for
     * example by destroy.
     */
    public boolean sendMessage(String message, int type) {
        logDebug("sendMessage msg:" + message + ", type:" + type);
        if (!dataChannels.containsKey(type)) {
            logDebug("sendMessage, but not found dataChannel, type:" + type + ", size:" + dataChannels.size() + ", msg:" + message);
            return false;
        }
        DataChannel dc = dataChannels.get(type);
        if (dc == null) {
            logDebug("sendMessage, but dc = null");
            return false;
        }
        if (TextUtils.isEmpty(message)) {
            logDebug("sendMessage msg = null");
            return false;
        }
        ByteBuffer buffer = buildMessageBuffer(message, type);
        boolean success = dc.send(new DataChannel.Buffer(buffer, true));
        return success;
    }

    /**
     * Sends a fixed two-byte frame on channel 4: first byte 0, second byte 0x0a, and no body.
     * Because it is built here rather than by buildMessageBuffer, it goes out the same way
     * whatever headerVersion is.
     */
    public boolean shutdownChannel() {
        DataChannel dc = dataChannels.get(4);
        if (dc == null) {
            logDebug("shutdownChannel, but dc = null");
            return false;
        }

        byte[] data = new byte[2];
        data[1] = 0x0a;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        boolean success = dc.send(new DataChannel.Buffer(byteBuffer, true));
        return success;
    }

    /**
     * Broadcasts the given event name together with this user's id, nickname and room id on
     * channel 2.
     */
    public void sendBroadcastEvent(String event) {
        try {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();

            msg.put("type", CLIENT_BROADCAST_EVENT_TYPE);
            data.put("event", event);
            data.put("userId", mRoomInfo.userId);
            data.put("nickname", mRoomInfo.nickname);
            data.put("roomId", mRoomInfo.roomId);
            msg.put("data", data);

            sendMessage(msg.toString(), 2);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void setSignalChannels(ArrayList<SignalChannelModel.StreamInfo> signalChannels) {
        this.signalChannels = signalChannels;
    }

    public void setChannelConfig(SChannelData.ChannelConfig channelConfig) {
        this.channelConfig = channelConfig;
    }

    /**
     * Sends a pause_resume request on the publisher handle, not a subscribe. Each entry of
     * channelConfig.streamConfig becomes a stream with method "client" and pause set to !sending,
     * and entries with state 3 are skipped. An empty streamType keeps every type; otherwise only
     * entries whose typeName() matches stay. True is returned even when the list ends up empty, in
     * which case an empty streams array is sent.
     */
    public boolean subscribeStreamsByType(boolean sending, String streamType) {
        if (channelConfig == null) {
            return false;
        }
        ArrayList<DataChannelSignal.Callback.StreamInfo> list = new ArrayList<>();
        for (SignalChannelModel.StreamInfo stream : SignalChannelModel.parseStreamInfo(channelConfig.streamConfig)) {
            DataChannelSignal.Callback.StreamInfo info = buildStreamInfo(stream, sending);
            if (stream.state == 3) {
                continue;
            }
            if (TextUtils.isEmpty(streamType)) {
                list.add(info);
            } else {
                if (stream.typeName().equals(streamType)) {
                    list.add(info);
                }
            }
        }
        pauseResume(publisher_handleId.longValue(), list);

        return true;
    }

    /**
     * Uses an empty type filter, so every stream not in state 3 is paused or resumed.
     */
    public boolean subscribeAllStreams(boolean sending) {
        return subscribeStreamsByType(sending, "");
    }

    /**
     * Sends update_streams with action "add" for every stream of every listed publisher, including
     * codec, ssrc and payload type, on channel 7. No success callback is set, so the reply only
     * removes the transaction.
     */
    public void addStreams(long handleId, ArrayList<DataChannelSignal.Callback.Publisher> subscribeList) {
        try {
            JanusTransaction jt = new JanusTransaction();
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray streams = new JSONArray();

            msg.put("type", CLIENT_SIGNAL_TYPE);
            msg.put("id", mRoomInfo.userId);
            data.put("request","update_streams");
            data.put("transaction", jt.transactionId);
            data.put("handle_id", handleId);

            for (DataChannelSignal.Callback.Publisher publisher : subscribeList) {
                JSONObject jo = new JSONObject();
                jo.put("id", publisher.userId);

                // streams
                JSONArray jStreams = new JSONArray();
                for (DataChannelSignal.Callback.StreamInfo stream : publisher.streams) {
                    JSONObject jStream = new JSONObject();
                    jStream.put("mid", stream.mid);
                    jStream.put("action","add");
                    jStream.put("type", mediaTypeName(stream.streamType));
                    jStream.put("codec", stream.codec);
                    jStream.put("ssrc", stream.ssrc);
                    jStream.put("pt", stream.payloadType);
                    jStream.put("feed_id", publisher.userId);
                    jStream.put("feed_mid", stream.feedMid);
                    jStreams.put(jStream);
                }
                jo.put("streams", jStreams);

                streams.put(jo);
            }

            data.put("feeds", streams);
            msg.put("data", data);

            transactionMap.put(jt.transactionId, jt);

            sendMessage(msg.toString(), 7);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes {mid, type} for each stream into the unsubscribe request and registers jt before
     * sending on channel 7.
     */
    private void sendUnsubscribe(JanusTransaction jt, long handleId, ArrayList<DataChannelSignal.Callback.StreamInfo> subscribeList) {
        try {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray streams = new JSONArray();

            msg.put("type", CLIENT_SIGNAL_TYPE);
            data.put("request","unsubscribe");
            data.put("transaction", jt.transactionId);
            data.put("handle_id", handleId);

            for (DataChannelSignal.Callback.StreamInfo stream : subscribeList) {
                JSONObject info = new JSONObject();
                info.put("mid", stream.mid);
                info.put("type", mediaTypeName(stream.streamType));
                streams.put(info);
            }

            data.put("streams", streams);
            msg.put("data", data);

            transactionMap.put(jt.transactionId, jt);
            sendMessage(msg.toString(), 7);
            logDebug("ubSubscribeStream,  msg:" + msg.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like sendUnsubscribe, but sends a configure request that carries each stream's receive
     * flag.
     */
    private void sendReceiveConfig(JanusTransaction jt, long handleId, ArrayList<DataChannelSignal.Callback.StreamInfo> subscribeList) {
        try {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray streams = new JSONArray();

            msg.put("type", CLIENT_SIGNAL_TYPE);
            data.put("request","configure");
            data.put("transaction", jt.transactionId);
            data.put("handle_id", handleId);

            for (DataChannelSignal.Callback.StreamInfo stream : subscribeList) {
                JSONObject info = new JSONObject();
                info.put("mid", stream.mid);
                info.put("receive", stream.receive);
                info.put("type", mediaTypeName(stream.streamType));
                streams.put(info);
            }

            data.put("streams", streams);
            msg.put("data", data);

            transactionMap.put(jt.transactionId, jt);

            sendMessage(msg.toString(), 7);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a configure request on the given handle using StreamInfo.toJson, on channel 5, with no
     * success callback.
     */
    private void configureStreams(long handleId, ArrayList<DataChannelSignal.Callback.StreamInfo> subscribeList) {
        try {
            JanusTransaction jt = new JanusTransaction();
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray streams = new JSONArray();

            msg.put("type", CLIENT_SIGNAL_TYPE);
            data.put("request","configure");
            data.put("transaction", jt.transactionId);
            data.put("handle_id", handleId);

            for (DataChannelSignal.Callback.StreamInfo stream : subscribeList) {
                streams.put(stream.toJson());
            }
            data.put("streams", streams);
            msg.put("data", data);

            transactionMap.put(jt.transactionId, jt);

            sendMessage(msg.toString(), 5);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends update_streams with action "switch" for each stream, carrying mindex, the feed id and
     * the publisher's mid as feed_mid; mid here is the subscriber-side mid chosen by findAllocMid.
     * jt is registered, so the caller's success callback runs on the reply.
     */
    private void subscribeStreamRequest(JanusTransaction jt, long handleId, ArrayList<DataChannelSignal.Callback.Publisher> subscribeList) {
        try {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray streams = new JSONArray();

            msg.put("type", CLIENT_SIGNAL_TYPE);
            msg.put("id", mRoomInfo.userId);
            data.put("request","update_streams");
            data.put("transaction", jt.transactionId);
            data.put("handle_id", handleId);

            for (DataChannelSignal.Callback.Publisher publisher : subscribeList) {
                JSONObject jo = new JSONObject();
                jo.put("id", publisher.userId);

                // streams
                JSONArray jStreams = new JSONArray();
                for (DataChannelSignal.Callback.StreamInfo stream : publisher.streams) {
                    JSONObject jStream = new JSONObject();
                    jStream.put("mid", stream.mid);
                    jStream.put("action","switch");
                    jStream.put("type", mediaTypeName(stream.streamType));
                    jStream.put("mindex", stream.mindex);
                    jStream.put("feed_id", publisher.userId);
                    jStream.put("feed_mid", stream.feedMid);
                    jStreams.put(jStream);
                }
                jo.put("streams", jStreams);

                streams.put(jo);
            }

            data.put("feeds", streams);
            msg.put("data", data);

            transactionMap.put(jt.transactionId, jt);

            sendMessage(msg.toString(), 7);
            logDebug("subscribeStream,  msg:" + msg.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends pause_resume on channel 5 and returns the transaction. If building the JSON throws,
     * the returned transaction was never registered or sent.
     */
    private JanusTransaction pauseResume(long handleId, ArrayList<DataChannelSignal.Callback.StreamInfo> list) {
        JanusTransaction jt = new JanusTransaction();
        try {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray streams = new JSONArray();

            msg.put("type", CLIENT_SIGNAL_TYPE);
            data.put("request","pause_resume");
            data.put("transaction", jt.transactionId);
            data.put("handle_id", handleId);

            for (DataChannelSignal.Callback.StreamInfo stream : list) {
                JSONObject jo = new JSONObject();

                jo.put("type", mediaTypeName(stream.streamType));
                jo.put("mid", stream.mid);
                jo.put("pause", !stream.sending);
                jo.put("method", stream.method);

                streams.put(jo);
            }
            data.put("streams", streams);
            msg.put("data", data);

            transactionMap.put(jt.transactionId, jt);

            sendMessage(msg.toString(), 5);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return jt;
    }

    /**
     * Chooses type and channel. A reliable broadcast uses CLIENT_MESSAGE on channel 2, an
     * unreliable broadcast uses CLIENT_UNRELIABLE_MESSAGE on channel 3, and a direct message uses
     * CLIENT_P2P_MESSAGE with a "to" field on channel 1, whatever reliable says. Example: toId 0
     * with reliable false goes out on channel 3.
     */
    private void sendMessageInternal(DataChannelSignal.Callback.CustomMessage customMsg) {
        try {
            JSONObject msg = new JSONObject();
            JSONObject data = new JSONObject();
            int sendMode;
            if (customMsg.broadcast) {
                if (customMsg.reliable) {
                    msg.put("type", CLIENT_MESSAGE_TYPE);
                    sendMode = 2;
                } else {
                    msg.put("type", CLIENT_UNRELIABLE_MESSAGE_TYPE);
                    sendMode = 3;
                }
            } else {
                msg.put("type", CLIENT_P2P_MESSAGE_TYPE);
                msg.put("to", customMsg.toId);
                sendMode = 1;
            }
            msg.put("from", customMsg.fromId);
            data.put("event", "usermessage");
            data.put("message", customMsg.message);
            msg.put("data", data);

            sendMessage(msg.toString(), sendMode);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles replies to this side's requests. It finds the pending transaction named by
     * data.transaction, runs its success callback with the whole message, then removes it, so each
     * transaction is answered at most once. An unknown id is only logged.
     */
    private void dealClientSignal(JSONObject msg) {
        if (msg == null || msg.optJSONObject("data") == null) {
            return;
        }
        try {
            JSONObject data = msg.optJSONObject("data");
            String request = data.optString("type");
            String transaction = data.optString("transaction");
            long handleId = data.optLong("handleId");
            JSONArray streamArray = data.optJSONArray("streams");
            for (int i=0; i<streamArray.length(); i++) {
                JSONObject jo = streamArray.optJSONObject(i);
                String mid = jo.optString("mid");
                if ("update_streams".equals(request)) {
                    String action = jo.optString("action");
                }
                boolean success = jo.optBoolean("success");
            }

            if (transactionMap.containsKey(transaction)) {
                JanusTransaction jt = transactionMap.get(transaction);
                if (jt != null && jt.successCallback != null) {
                    jt.successCallback.success(msg);
                }

                transactionMap.remove(transaction);
            } else {
                logDebug("dealClientSignal, transcation not found!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "usermessage" events are handled, and they are treated as reliable direct messages.
     */
    private void dealClientP2PEvent(JSONObject msg) {
        if (msg == null || msg.optJSONObject("data") == null) {
            return;
        }
        String event = msg.optJSONObject("data").optString("event");
        if ("usermessage".equals(event)) {
            dealUserMessage(msg, false, true);
        }
    }

    /**
     * Server events for one peer. "brtcup" reports the handle id and client UDP address, "media"
     * reports receiving state, "slowlink" reports NACK counts, "feedInfo" feeds the auto-subscribe
     * path, and "shutdown" raises onError with SHUT_DOWN and the event data. Other events are
     * ignored.
     */
    private void dealServerP2PEvent(JSONObject msg, BigInteger handleId) {
        if (msg == null || msg.optJSONObject("data") == null) {
            return;
        }
        String event = msg.optJSONObject("data").optString("event");
        JSONObject data = msg.optJSONObject("data");
        if ("brtcup".equals(event)) {
            long optLong = data.optLong("handleId");
            String clientUdpIp = data.optString("clientUdpIp");
            if (mCallback != null) {
                mCallback.onWebrtcUp(optLong, clientUdpIp);
            }
        } else if ("media".equals(event)) {
            String mid = data.optString("mid");
            long handleID = data.optLong("handleId");
            String type = data.optString("type");
            // "receiving" wins over "sending" when both are present, and neither gives false. The
            // feed id comes from the mid allocation table, so a mid this side never allocated
            // reports feed 0.
            boolean sending = false;
            if (data.has("receiving")) {
                sending = data.optBoolean("receiving");
            } else if (data.has("sending")) {
                sending = data.optBoolean("sending");
            }
            long feedId = getStreamId(mid, type);
            if (mCallback != null) {
                mCallback.onMediaState(handleID, feedId, mid, type, sending);
            }
        } else if ("slowlink".equals(event)) {
            long hID = data.optLong("handleId");
            boolean isUplink = data.optBoolean("uplink");
            String mid = data.optString("mid");
            String type = data.optString("type");
            int nacks = data.optInt("nacks");
            if (mCallback != null) {
                mCallback.onSlowLink(mid, type, nacks, isUplink, hID);
            }
        } else if ("feedInfo".equals(event)) {
            long handleID = data.optLong("handleId");
            long feedId = data.optLong("feedId");
            String mid = data.optString("mid");
            String type = data.optString("type");
            String feedMid = data.optString("feedMid");
            onRemotePublishStreamAuto(mid, type, feedMid, feedId, handleID);
        } else if ("shutdown".equals(event)) {
            if (mCallback != null) {
                mCallback.onError(DataChannelSignal.Callback.ErrorInfo.SHUT_DOWN, data);
            }
        }
    }

    /**
     * Handles events other clients broadcast. "leaved" removes the user as the server event does,
     * "userstreamstate" is parsed into UserStreamState for the callback, and "usermessage" is a
     * reliable broadcast message. "joined", "published" and "unpublished" only reach the notify
     * methods, which just log.
     */
    private void dealClientBroadcastEvent(JSONObject msg) {
        if (msg == null || msg.optJSONObject("data") == null) {
            return;
        }

        String event = msg.optJSONObject("data").optString("event");
        JSONObject data = msg.optJSONObject("data");
        DataChannelSignal.Callback.UserEvent userEvent = new DataChannelSignal.Callback.UserEvent();
        userEvent.userId = data.optLong("userId");
        userEvent.nickname = data.optString("nickname");
        if ("joined".equals(event)) {
            notifyUserJoined(userEvent.userId, userEvent.nickname);
        }
        else if ("leaved".equals(event)) {
            onUserLeave(userEvent.userId, userEvent.nickname);
        }
        else if ("published".equals(event)) {
            JSONArray streamArray = data.optJSONArray("streams");
            for (int i=0; i<streamArray.length(); i++) {
                DataChannelSignal.Callback.StreamInfo stream = new DataChannelSignal.Callback.StreamInfo();
                JSONObject jsData = streamArray.optJSONObject(i);
                stream.mid = jsData.optString("mid");
                stream.streamType = parseStreamType(jsData.optString("type"));
                stream.sending = jsData.optBoolean("sending");
                userEvent.streams.add(stream);
            }
            notifyPublished(userEvent.userId, userEvent.nickname, userEvent.streams);
        }
        else if ("unpublished".equals(event)) {
            notifyUnPublished(userEvent.userId, userEvent.nickname);
        }
        else if ("userstreamstate".equals(event)) {
            DataChannelSignal.Callback.UserStreamState userStreamState = new DataChannelSignal.Callback.UserStreamState();
            userStreamState.userId = data.optLong("userId");
            userStreamState.nickname = data.optString("nickname");
            userStreamState.attribute = data.optString("attribute");

            // streams
            JSONArray streamArray = data.optJSONArray("streams");
            for (int i=0; i<streamArray.length(); i++) {
                DataChannelSignal.Callback.StreamInfo stream = new DataChannelSignal.Callback.StreamInfo();
                JSONObject jsData = streamArray.optJSONObject(i);
                stream.mid = jsData.optString("mid");
                stream.streamType = parseStreamType(jsData.optString("type"));
                stream.sending = jsData.optBoolean("sending");
                userStreamState.streams.add(stream);
            }

            if (mCallback != null) {
                mCallback.onUserBroadcastState(userStreamState);
            }
        }
        else if ("usermessage".equals(event)) {
            dealUserMessage(msg, true, true);
        }
    }

    /**
     * Handles server broadcast events. When "compressed" is true, "data" is a string that
     * CommonUtils.decompressBase64 turns back into JSON text; an empty string, an empty result or
     * unparsable text ends handling with a warning. Otherwise "data" is read directly as an
     * object.
     */
    private void dealServerBroadcastEvent(JSONObject msg) {
        if (msg == null) {
            return;
        }
        JSONObject data;
        boolean compressed = msg.optBoolean("compressed", false);
        if (compressed) {
            String zipData = msg.optString("data", "");
            if (TextUtils.isEmpty(zipData)) {
                data = null;
            } else {
                String result = com.baidu.rtc.base.util.CommonUtils.decompressBase64(zipData);
                if (TextUtils.isEmpty(result)) {
                    Logging.w(LOG_TAG, "dealServerBroadcastEvent result = null");
                    return;
                }

                try {
                    data = new JSONObject(result);
                    Logging.d(LOG_TAG, "dealServerBroadcastEvent un-compressed ok, zip_len:" + zipData.length() + " plain_len:" + result.length());
                } catch (Exception e) {
                    data = null;
                    e.printStackTrace();
                }
            }

        } else {
            data = msg.optJSONObject("data");
        }

        if (data == null) {
            Logging.w(LOG_TAG, "dealServerBroadcastEvent JSONObject data = null!");
            return;
        }
        // "publishers" builds the full list for onPublisherList, "published" adds one stream and
        // reports it, "leaved" drops the user, and "joined" stores the publisher and reports a
        // join without subscribing. "unpublished" only reports the stream, leaving streamList and
        // the track maps unchanged.
        String event = data.optString("event");
        if ("publishers".equals(event)) {
            ArrayList<DataChannelSignal.Callback.Publisher> publisherList = new ArrayList<>();
            JSONArray publishers = data.optJSONArray("publishers");
            int pubLength = publishers.length();
            for (int i=0;i<pubLength;i++) {
                DataChannelSignal.Callback.Publisher publisher = new DataChannelSignal.Callback.Publisher();
                JSONObject  jsData = publishers.optJSONObject(i);
                publisher.userId = jsData.optLong("userId");
                publisher.display = jsData.optString("display");
                publisher.attribute = jsData.optString("attribute");
                publisher.publishMode = parsePublishMode(jsData.optString("publish_mode"));
                JSONArray streamArray = jsData.optJSONArray("streams");
                for (int n=0; n<streamArray.length(); n++) {
                    JSONObject subData = streamArray.optJSONObject(n);
                    DataChannelSignal.Callback.StreamInfo stream = new DataChannelSignal.Callback.StreamInfo();
                    stream.mid = subData.optString("mid");
                    stream.streamType = parseStreamType(subData.optString("type"));
                    stream.connected = subData.optBoolean("connected");
                    publisher.streams.add(stream);
                }

                publisherList.add(publisher);
            }
            onPublisherList(publisherList);
        }
        else if ("published".equals(event)) {
            DataChannelSignal.Callback.Publisher publisher = new DataChannelSignal.Callback.Publisher();
            DataChannelSignal.Callback.StreamInfo streamInfo = new DataChannelSignal.Callback.StreamInfo();
            publisher.userId = data.optLong("publisher");
            publisher.display = data.optString("display");

            streamInfo.mid = data.optString("mid");
            streamInfo.streamType = parseStreamType(data.optString("type"));
            streamInfo.connected = true;

            publisher.streams.add(streamInfo);
            // onRemotePublisherList runs before onPublished, so a subscription it starts is
            // already requested or parked by the time the callback hears of the stream. mCallback
            // is called here without a null check.
            onRemotePublisherList(publisher);

            ArrayList<TransceiverInfo> list = new ArrayList<>();
            list.add(parseStreamInfo(data));
            mCallback.onPublished(list);
        }
        else if ("leaved".equals(event)) {
            long userId = data.optLong("publisher");
            long handleId = data.optLong("handleId");
            String display = data.optString("display");

            onUserLeave(userId, display);
        }
        else if ("joined".equals(event)) {
            long userId = data.optLong("publisher");
            long handleId = data.optLong("handleId");
            String display = data.optString("display");
            DataChannelSignal.Callback.Publisher publisher = new DataChannelSignal.Callback.Publisher();
            publisher.userId = userId;
            publisher.display = display;
            publisher.publishMode = parsePublishMode(data.optString("publish_mode"));
            // streams
            JSONArray streamArray = data.optJSONArray("streams");
            for (int i=0; i<streamArray.length(); i++) {
                JSONObject jsData = streamArray.optJSONObject(i);
                DataChannelSignal.Callback.StreamInfo stream = new DataChannelSignal.Callback.StreamInfo();
                stream.mid = jsData.optString("mid");
                stream.streamType = parseStreamType(jsData.optString("type"));
                publisher.streams.add(stream);
            }

            streamList.addPublisher(publisher);
            if (mCallback != null) {
                Constants.RtcRoomUserInfo clientInfo = new Constants.RtcRoomUserInfo();
                clientInfo.attribute = "";
                clientInfo.userId = userId;
                clientInfo.userName = display;
                mCallback.onUserJoinedRoom(clientInfo);
            }
        }
        else if ("unpublished".equals(event)) {
            ArrayList<TransceiverInfo> list = new ArrayList<>();
            list.add(parseStreamInfo(data));
            mCallback.onUnpublished(list);
        }
    }

    /**
     * from and to are read from the top-level message and the text from data.message; a missing
     * "to" gives 0. broadcast and reliable come from the caller, which knows the type the message
     * arrived as.
     */
    private void dealUserMessage(JSONObject msg, boolean broadcast, boolean reliable) {
        try {
            String event = msg.optJSONObject("data").optString("event");
            if ("usermessage".equals(event)) {
                DataChannelSignal.Callback.CustomMessage customMsg = new DataChannelSignal.Callback.CustomMessage();
                JSONObject data = msg.optJSONObject("data");
                customMsg.fromId = msg.optLong("from");
                customMsg.toId = msg.optLong("to");
                customMsg.message = data.optString("message");
                customMsg.broadcast = broadcast;
                customMsg.reliable = reliable;

                if (mCallback != null) {
                    mCallback.onReceiveUserCustomMessage(customMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the first channel opened for each type; a later channel of the same type, or a null
     * channel, is ignored.
     */
    @Override
    public void onOpen(DataChannel dataChannel, int type) {
        if (dataChannel != null && !dataChannels.containsKey(type)) {
            dataChannels.put(type, dataChannel);
            logDebug("onOpen, type:" + type + ", dc:" + dataChannel + ", channels:" + dataChannels.size());
        }
    }

    /**
     * Entry point for every incoming message. The buffer's remaining bytes are decoded with the
     * platform default charset (UTF-8 on Android) and parsed as JSON. A parse error or any
     * exception from a handler is printed and dropped. handleId is passed on only for server P2P
     * events.
     */
    @Override
    public void onMessage(ByteBuffer buffer, final BigInteger handleId) {
        String msgStr = Charset.defaultCharset().decode(buffer).toString();
        logDebug("onMessage, handlId:" + handleId + ", msg:" + msgStr);
        try {
            JSONObject msg = new JSONObject(msgStr);
            String type = msg.optString("type");
            if (CLIENT_SIGNAL_TYPE.equals(type)) {
                dealClientSignal(msg);
            } else if (SERVER_P2P_EVENT_TYPE.equals(type)) {
                dealServerP2PEvent(msg, handleId);
            } else if (SERVER_BROADCAST_EVENT_TYPE.equals(type)) {
                dealServerBroadcastEvent(msg);
            } else if (CLIENT_BROADCAST_EVENT_TYPE.equals(type)) {
                dealClientBroadcastEvent(msg);
            } else if (CLIENT_P2P_EVENT_TYPE.equals(type)) {
                dealClientP2PEvent(msg);
            } else if (CLIENT_MESSAGE_TYPE.equals(type)) {
                dealUserMessage(msg, true, true);
            } else if (CLIENT_UNRELIABLE_MESSAGE_TYPE.equals(type)) {
                dealUserMessage(msg, true, false);
            } else if (CLIENT_P2P_MESSAGE_TYPE.equals(type)) {
                dealUserMessage(msg, false,  true);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recognises the publisher and subscriber connections by comparing peerId with VALUE_100 and
     * VALUE_200. A connection with any other peer id is ignored, and a later one with the same id
     * replaces the stored one.
     */
    @Override
    public void onConnection(JanusConnection jcon) {
        if (JanusConnection.VALUE_100.longValue() == jcon.peerId.longValue()) {
            this.mConn = jcon;
            logDebug("onConnection, publisher handleId:" + jcon.peerId + ", con:" + jcon);
        } else if (JanusConnection.VALUE_200.longValue() == jcon.peerId.longValue()) {
            this.mSubscribeConn = jcon;
            logDebug("onConnection, subscriber handleId:" + jcon.peerId + ", con:" + jcon);
        }
    }

    /**
     * Records the new state for the matching handle. A publisher report returns at once, so only
     * reports for other handles can release parked tasks. Once the subscriber state is CONNECTED
     * or COMPLETED, every waiting task runs here, on this thread and under this object's lock.
     * manualSubscribeStreams can take that lock again because Java monitors are reentrant.
     */
    @Override
    public synchronized void onIceConnectState(PeerConnection.IceConnectionState iceConnectionState, BigInteger handleId) {
        logDebug("onIceConnectState state: " + iceConnectionState + ", handleId:" + handleId);
        if (handleId.longValue() == this.publisher_handleId.longValue()) {
            publisher_iceState = iceConnectionState;
            return;
        }
        if (handleId.longValue() == this.subscriber_handleId.longValue()) {
            subscriber_iceState = iceConnectionState;
        }

        // 订阅连接就绪后执行等待中的订阅任务
        if (subscriber_iceState == PeerConnection.IceConnectionState.CONNECTED
                || subscriber_iceState == PeerConnection.IceConnectionState.COMPLETED) {
            // ConcurrentHashMap iteration tolerates removal during the loop; a task added while
            // the loop runs may or may not be visited in this pass.
            for (Map.Entry<String, Runnable> entry : subscribeTask.entrySet()) {
                logDebug("onIceConnectState continue auto subscribe task: " + entry.getKey());
                Runnable task = entry.getValue();
                subscribeTask.remove(entry.getKey(), task);
                task.run();
            }
            // Each task is removed from the map before it runs, so each parked task runs at most once.
        }
    }

    /**
     * Writes only when Logger reports debug logging enabled.
     */
    public static void logDebug(String text) {
        if (Logger.isEnableDebugLog()) {
            Logging.d(LOG_TAG, text);
        }
    }

    /**
     * roomInfo must be non-null, because most send and subscribe paths read it without a check.
     * callback is null-checked on some paths but not all. handler may be null, which silences the
     * posted render and stats calls.
     */
    public DataChannelSignal(Callback callback, SChannelData.RoomInfo roomInfo, Handler handler) {
        this.mCallback = callback;
        this.mRoomInfo = roomInfo;
        this.mHandler = handler;
    }

    /**
     * Subscribes to one publisher's audio and video on the subscriber connection, unless mode is
     * 1. While subscriber ICE is not ready, each stream type gets a parked task that reruns this
     * method only if the user is still in streamList. Otherwise each stream passes the filters
     * below, takes a free subscriber mid, and goes into one "switch" request. The success callback
     * reports the transceivers and posts render and stats calls for the chosen mids.
     */
    private synchronized void manualSubscribeStreams(final DataChannelSignal.Callback.Publisher publisher) {
        // mode 1: 自动订阅模式
        if (mRoomInfo.mode == 1) {
            return;
        }
        if (subscriber_iceState != PeerConnection.IceConnectionState.CONNECTED
                && subscriber_iceState != PeerConnection.IceConnectionState.COMPLETED) {
            for (DataChannelSignal.Callback.StreamInfo streamInfo : publisher.streams) {
                final String key = buildKey(publisher.userId, mediaTypeName(streamInfo.streamType));
                // The key is per user and type, so while a task waits, a second call for the same
                // user and type is dropped; the first publisher object, with its stream list, is
                // the one replayed.
                if (!subscribeTask.containsKey(key)) {
                    logDebug("mSubscribeTask, add New Task:" + publisher.userId + ", mid:" + streamInfo.mid);
                    subscribeTask.put(key, new Runnable() {
                        @Override
                        public void run() {
                            if (streamList.hasPublisher(publisher.userId)) {
                                manualSubscribeStreams(publisher);
                            }
                        }
                    });
                }
            }
            logDebug("manualSubscribeStreams ice not finish!, feedId:" + publisher.userId);
            return;
        }

        ArrayList<DataChannelSignal.Callback.Publisher> subscribeList = new ArrayList<>();

        DataChannelSignal.Callback.Publisher subscribePublisher = new DataChannelSignal.Callback.Publisher();
        subscribeList.add(subscribePublisher);

        DataChannelSignal.Callback.StreamInfo audioStream = null;
        DataChannelSignal.Callback.StreamInfo videoStream = null;
        ArrayList<TransceiverInfo> transceiverList = new ArrayList<>();

        for (DataChannelSignal.Callback.StreamInfo streamInfo : publisher.streams) {
            int streamType = streamInfo.streamType;
            Logging.d(LOG_TAG, "SubscribeStreams stream type:" + mediaTypeName(streamInfo.streamType) + ", mid:" + streamInfo.mid + ", connected:" + streamInfo.connected);
            // Data streams are never subscribed here; the room's subscribe flags and mode 3 drop
            // audio or video before any mid is taken.
            if (streamInfo.streamType == DataChannelSignal.Callback.StreamType.DATA_TYPE) {
                continue;
            }
            if (!mRoomInfo.subscribeVideo && streamInfo.streamType == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
                logDebug("skip video stream");
                continue;
            }
            if (!mRoomInfo.subscribeAudio && streamInfo.streamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
                logDebug("skip audio stream");
                continue;
            }
            // mode 3: 会议模式
            if (mRoomInfo.mode == 3 && streamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
                logDebug("skip audio stream, by meeting mode!");
                continue;
            }
            // 去重检查
            if (checkStreamExist(publisher.userId, streamType)) {
                // Reached when the feed already holds a mid of this type. Because findAllocMid
                // binds the feed immediately, one call subscribes at most one audio and one video
                // stream per publisher, and a repeat call skips types already bound.
                Logging.w(LOG_TAG, "checkStreamExist already subscribe! ");
                continue;
            }
            // 是否可订阅
            if (!checkSubscribeMore(publisher.userId, streamType)) {
                Logging.w(LOG_TAG, "checkSubscribeMore cannot subscribe, id:" + publisher.userId + ", type:" + streamType);
                continue;
            }
            // findAllocMid reserves the mid at once, before the server answers. The mid then stays
            // bound to this feed until unsubscribeStreams or onUserLeave frees it, whatever the
            // reply says.
            String subscribeMid = findAllocMid(publisher.userId, streamType);
            if (TextUtils.isEmpty(subscribeMid)) {
                Logging.w(LOG_TAG, "findAllocMediaTrackMid failed (subscribeMid = empty) ");
                continue;
            }
            // mindex is 0 here. The new stream carries the subscriber mid, while feedMid keeps the
            // publisher's mid, which subscribeStreamRequest sends as feed_mid.
            DataChannelSignal.Callback.StreamInfo stream
                    = new DataChannelSignal.Callback.StreamInfo(streamType, subscribeMid, streamInfo.mid, 0);

            subscribePublisher.userId = publisher.userId;
            subscribePublisher.streams.add(stream);
            if (stream.streamType == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
                videoStream = stream;
            } else if (stream.streamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
                audioStream = stream;
            }
            TransceiverInfo info = new TransceiverInfo();
            info.connected = streamInfo.connected;
            info.feedId = BigInteger.valueOf(publisher.userId);
            info.mid = stream.mid;
            info.type = mediaTypeName(stream.streamType);
            info.method = "";
            info.display = publisher.display;

            transceiverList.add(info);
        }
        if (subscribeList.size() > 0 && subscribePublisher.streams.size() > 0) {
            // Before requesting the video, the first signal-channel entry with state 1 on the same
            // mid has its ssrc passed to BRTCSetting.clearVideoTransport; later matches are not
            // touched.
            if (videoStream != null && signalChannels != null && !TextUtils.isEmpty(videoStream.mid)) {
                // 取消视频传输
                for (SignalChannelModel.StreamInfo info : signalChannels) {
                    if (info.state == 1 && info.mid.equals(videoStream.mid)) {
                        logDebug("clearVideoTransport, ssrc:" + info.ssrc);
                        BRTCSetting.clearVideoTransport(info.ssrc);
                        break;
                    }
                }
            }
            JanusTransaction jt = new JanusTransaction();
            final DataChannelSignal.Callback.StreamInfo finalVideoStream = videoStream;
            final DataChannelSignal.Callback.StreamInfo finalAudioStream = audioStream;
            jt.successCallback = new JanusTransaction.SuccessCallback() {
                @Override
                public void success(JSONObject response) {
                    try {
                        logDebug("subscribeStream, response: " + response.toString());
                        // transceiverList is built before the request and read here after the
                        // reply, on the thread that delivers the reply.
                        if (transceiverList.size() > 0) {
                            mCallback.onSubscribeStream(transceiverList);
                        }
                        if (finalVideoStream != null) {
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked when the runnable runs, because destroy may come
                                    // between posting and running; mSubscribeConn must still be
                                    // set at that point.
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    mSubscribeConn.eventListener.onRemoteRender(mSubscribeConn, finalVideoStream.mid);
                                    mSubscribeConn.eventListener.onRemoteStreamStats("video", finalVideoStream.mid);
                                }
                            });
                        }
                        if (finalAudioStream != null) {
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    mSubscribeConn.eventListener.onRemoteStreamStats("audio", finalAudioStream.mid);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            subscribeStreamRequest(jt, subscriber_handleId.longValue(), subscribeList);
        } else {
            logDebug("manualSubscribeStreams list size = 0!");
        }
    }

    /**
     * Auto-subscribe path, used only in mode 1 and driven by the server "feedInfo" event. No mid
     * is allocated here; the event's mid is checked against the subscriber connection's tracks and
     * reported as given. While ICE is not ready, a task keyed by feedId and the type string, e.g.
     * "42_audio", is parked and replays these same arguments. The track maps are not touched.
     */
    private void onRemotePublishStreamAuto(final String mid, final String type, String feedMid, final long feedId, final long handleId) {
        if (mRoomInfo.mode != 1) {
            logDebug("onRemotePublishStreamAuto, mode != AUTO");
            return;
        }
        // 订阅是否完成
        if (subscriber_iceState != PeerConnection.IceConnectionState.CONNECTED
                && subscriber_iceState != PeerConnection.IceConnectionState.COMPLETED) {
            final String key = buildKey(feedId, type);
            if (!subscribeTask.containsKey(key)) {
                logDebug("mSubscribeTask, add New Task:" + feedId + ",key:" + key);
                subscribeTask.put(key, new Runnable() {
                    @Override
                    public void run() {
                        onRemotePublishStreamAuto(mid, type, feedMid, feedId, handleId);
                    }
                });
            }
            logDebug("onRemotePublishStreamAuto ice not finish!, feedId:" + feedId + ", mid:" + mid);
            return;
        }

        // A mid unknown to the subscriber connection stops the path without a report; types other
        // than audio and video skip both checks.
        int streamType = parseStreamType(type);
        // 检查订阅连接中是否存在对应轨道
        if (streamType == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
            if (!mSubscribeConn.remoteVideoTracks.containsKey(mid)) {
                logDebug("onRemotePublishStreamAuto, mid:" + mid + ", videoTracks not contain!");
                return;
            }
        }
        if (streamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
            if (!mSubscribeConn.remoteAudioTracks.containsKey(mid)) {
                logDebug("onRemotePublishStreamAuto, mid:" + mid + ", audioTracks not contain!");
                return;
            }
        }
        logDebug("[dc] onRemotePublishStreamAuto, feedId:" + feedId + ", handleId:" + handleId);
        TransceiverInfo info = new TransceiverInfo();
        info.connected = true;
        // Gives the same value as BigInteger.valueOf(feedId).
        info.feedId = new BigInteger("" + feedId);
        info.mid = mid;
        info.type = type;
        info.method = "";
        if (mCallback != null) {
            mCallback.onSubscribeStream(new ArrayList<>(Arrays.asList(info)));
        }
        // Render and stats calls are posted to mHandler. postRunnable drops them after destroy,
        // but these runnables do not check isDestroyed themselves when they run.
        if (DataChannelSignal.Callback.StreamType.VIDEO_TYPE == parseStreamType(type)) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    mSubscribeConn.eventListener.onRemoteRender(mSubscribeConn, mid);
                }
            });
        } else if (DataChannelSignal.Callback.StreamType.AUDIO_TYPE == parseStreamType(type)) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    mSubscribeConn.eventListener.onRemoteStreamStats("audio", mid);
                }
            });
        }
    }

    /**
     * Inverse of parseStreamType for single types; any other value, including NULL_TYPE and the
     * combined 6 from parsePublishMode, gives "".
     */
    private static String mediaTypeName(int streamType) {
        if (streamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
            return "audio";
        }
        if (streamType == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
            return "video";
        }
        if (streamType == DataChannelSignal.Callback.StreamType.DATA_TYPE) {
            return "data";
        }
        return "";
    }

    /**
     * Reads a published or unpublished server event into a connected transceiver with an empty
     * method; missing fields become 0 or "".
     */
    public static TransceiverInfo parseStreamInfo(JSONObject stream) {
        TransceiverInfo info = new TransceiverInfo();
        try {
            long publisher   = stream.optLong("publisher");
            String display   = stream.optString("display");
            String type      = stream.optString("type");
            String mid       = stream.optString("mid");
            info.feedId = BigInteger.valueOf(publisher);
            info.display = display;
            info.mid = mid;
            info.type = type;
            info.method = "";
            info.connected = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Converts a signal-channel entry for pause_resume: method "client", sending as given, and
     * type from typeName().
     */
    public static DataChannelSignal.Callback.StreamInfo buildStreamInfo(SignalChannelModel.StreamInfo info, boolean sending) {
        DataChannelSignal.Callback.StreamInfo stream = new DataChannelSignal.Callback.StreamInfo();
        stream.mid = info.mid;
        stream.sending = sending;
        stream.method = "client";
        stream.streamType = DataChannelSignal.parseStreamType(info.typeName());
        return stream;
    }

    /**
     * Hands out the first subscriber-connection mid of the given type that no feed holds, and
     * records feedId against it; the choice follows the iteration order of the connection's track
     * map. Example: remote video mids {v0, v1} with videoTracksMap {v0 -> 7} give feed 9 "v1" and
     * add v1 -> 9. If every mid is taken, or the type is not audio or video, it returns "".
     */
    private synchronized String findAllocMid(long feedId, int streamType) {
        String subscribeMid = "";
        if (streamType == Callback.StreamType.AUDIO_TYPE) {
            for (Map.Entry<String, ?> entry : mSubscribeConn.remoteAudioTracks.entrySet()) {
                if (!audioTracksMap.containsKey(entry.getKey())) {
                    subscribeMid = entry.getKey();
                    audioTracksMap.put(entry.getKey(), feedId);
                    logDebug("findAllocMediaTrackMid, audio feedId:" + feedId + ", mid:" + entry.getKey());
                    break;
                }
            }
            if (TextUtils.isEmpty(subscribeMid)) {
                Logging.w(LOG_TAG, "findAllocMediaTrackMid, failed:" + feedId +", audioTracks:" + mSubscribeConn.remoteAudioTracks + ",used:" + audioTracksMap);
            }
        } else if (streamType == Callback.StreamType.VIDEO_TYPE) {
            for (Map.Entry<String, ?> entry : mSubscribeConn.remoteVideoTracks.entrySet()) {
                if (!videoTracksMap.containsKey(entry.getKey())) {
                    subscribeMid = entry.getKey();
                    videoTracksMap.put(entry.getKey(), feedId);
                    logDebug("findAllocMediaTrackMid, video feedId:" + feedId + ", mid:" + entry.getKey());
                    break;
                }
            }
            if (TextUtils.isEmpty(subscribeMid)) {
                Logging.w(LOG_TAG, "findAllocMediaTrackMid, failed:" + feedId + ", videoTracks:" + mSubscribeConn.remoteVideoTracks + ",used:" + videoTracksMap);
            }
        }
        return subscribeMid;
    }

    /**
     * True when any mid of that type is already bound to feedId; data and unknown types give
     * false.
     */
    private synchronized boolean checkStreamExist(long feedId, int streamType) {
        if (streamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
            for (Map.Entry<String, Long> entry : audioTracksMap.entrySet()) {
                if (feedId == entry.getValue().longValue()) {
                    logDebug("checkStreamExist audio mid already exist!");
                    return true;
                }
            }
        } else if (streamType == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
            for (Map.Entry<String, Long> entry : videoTracksMap.entrySet()) {
                if (feedId == entry.getValue().longValue()) {
                    logDebug("checkStreamExist video mid already exist!");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Quota check for manual subscription; modes 1 and 3 always allow. Otherwise mergeList is the
     * set of distinct feeds holding any mid. A stream is allowed when a mid of its type is free
     * and either one more feed still fits maxSubscribeCount, or the feed is already counted when
     * the limit is reached. Example: max 2, feeds {7, 9} held, counts 0, one free video mid: feed
     * 7 holding only audio passes, feed 11 gets false. Data streams always pass.
     */
    private synchronized boolean checkSubscribeMore(long feedId, int streamType) {

        if (this.mRoomInfo.mode == 1 || this.mRoomInfo.mode == 3) {
            return true;
        }
        ArrayList<Long> videoTrackList = new ArrayList<>(videoTracksMap.values());
        ArrayList<Long> audioTrackList = new ArrayList<>(audioTracksMap.values());
        HashSet<Long> mergeList = new HashSet<>();
        // Free mids per type: the audio branch rejects at zero or below, the video branch only at
        // exactly zero.
        int audioTrackLeft = mSubscribeConn.remoteAudioTracks.size() - audioTracksMap.size();
        int videoTrackLeft = mSubscribeConn.remoteVideoTracks.size() - videoTracksMap.size();
        mergeList.addAll(videoTrackList);
        mergeList.addAll(audioTrackList);
        // 统计
        int audioCnt = 0;
        int videoCnt = 0;
        // Counts held feeds whose stored publishMode is exactly AUDIO_TYPE or VIDEO_TYPE; "av" (6)
        // and 0 count as neither. Every held feed must have a stored publisher record.
        for (long uid : mergeList) {
            Callback.Publisher publisher = streamList.getPublisher(uid);
            int pubStreamType = publisher.publishMode;
            if (pubStreamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
                audioCnt++;
            } else if (pubStreamType == Callback.StreamType.VIDEO_TYPE) {
                videoCnt++;
            }
        }

        if (streamType == DataChannelSignal.Callback.StreamType.AUDIO_TYPE) {
            if (audioTrackLeft <= 0) {
                return false;
            }
            if (mergeList.size() + 1 <= this.mRoomInfo.maxSubscribeCount) {
                return true;
            }
            if (mergeList.size() >= this.mRoomInfo.maxSubscribeCount) {
                if (audioCnt == videoCnt && videoCnt == 0) {
                    for(long tid : mergeList) {
                        if (tid == feedId) {
                            return true;
                        }
                    }
                } else if (videoCnt + audioCnt + mRoomInfo.maxSubscribeCount >= mergeList.size()) {
                    return true;
                }
            }
            return false;
        }

        if (streamType == DataChannelSignal.Callback.StreamType.VIDEO_TYPE) {
            if (videoTrackLeft == 0) {
                return false;
            }
            if (mergeList.size() + 1 <= this.mRoomInfo.maxSubscribeCount) {
                return true;
            }
            if (mergeList.size() >= this.mRoomInfo.maxSubscribeCount) {
                if (audioCnt == videoCnt && videoCnt == 0) {
                    for(long tid : mergeList) {
                        if (tid == feedId) {
                            return true;
                        }
                    }
                } else if (videoCnt + audioCnt + mRoomInfo.maxSubscribeCount >= mergeList.size()) {
                    return true;
                }
            }
            return false;
        }

        if (streamType == DataChannelSignal.Callback.StreamType.DATA_TYPE) {
            return true;
        }
        return false;
    }

    /**
     * Posts only before destroy and only when a handler was given; otherwise r is dropped
     * silently.
     */
    private void postRunnable(Runnable r) {
        if (isDestroyed) {
            return;
        }
        if (mHandler != null) {
            mHandler.post(r);
        }
    }

    /**
     * Handles the initial publisher list. Every entry is reported through onUserJoinedRoom first.
     * In mode 1, or when a publisher has no streams, nothing more happens; otherwise the publisher
     * is merged into streamList and, if autoSubscribe is on, subscribed.
     */
    private void onPublisherList(ArrayList<DataChannelSignal.Callback.Publisher> list) {
        logDebug("[dc] onPublisherList, list:" + list.size());
        if (list.size() == 0 || mCallback == null) {
            Logging.d(LOG_TAG, "[dc] onPublisherList, list size = 0, mCallback = null, " + mCallback);
            return;
        }
        for (DataChannelSignal.Callback.Publisher publisher : list) {
            Logging.d(LOG_TAG, "publisher userId:" + publisher.userId + ", attribute:" + publisher.attribute + ",name:" + publisher.display);
            Constants.RtcRoomUserInfo clientInfo = new Constants.RtcRoomUserInfo();
            clientInfo.attribute = publisher.attribute;
            clientInfo.userId = publisher.userId;
            clientInfo.userName = publisher.display;
            mCallback.onUserJoinedRoom(clientInfo);
            if (this.mRoomInfo.mode == 1) {
                Logging.d(LOG_TAG, "[dc] onPublisherList, dont subscribe!");
                continue;
            }
            if (publisher.streams.size() == 0) {
                continue;
            }
            streamList.addPublisher(publisher);

            // 自动订阅
            if (this.mRoomInfo.autoSubscribe) {
                manualSubscribeStreams(publisher);
            }
        }
    }

    /**
     * Called for each server "published" event with a one-stream publisher. It reports a join
     * every time and merges the stream into streamList even in mode 1. It subscribes only outside
     * mode 1 and when autoSubscribe is on.
     */
    private void onRemotePublisherList(DataChannelSignal.Callback.Publisher publisher) {
        Logging.d(LOG_TAG, "[dc] onRemotePublisherList, stream.size() = " + publisher.streams.size());
        Constants.RtcRoomUserInfo clientInfo = new Constants.RtcRoomUserInfo();
        clientInfo.attribute = publisher.attribute;
        clientInfo.userId = publisher.userId;
        clientInfo.userName = publisher.display;
        mCallback.onUserJoinedRoom(clientInfo);

        if (!publisher.streams.isEmpty()) {
            DataChannelSignal.Callback.StreamInfo stream = publisher.streams.get(0);
            streamList.addPublisher(publisher);
            if (mRoomInfo.mode == 1) {
                return;
            }
            // 自动订阅
            if (this.mRoomInfo.autoSubscribe) {
                manualSubscribeStreams(publisher);
            }
            logDebug("[dc] onRemotePublisherList userId:" + publisher.userId + ",mid:" + stream.mid + ", type:" + stream.streamType);
        }
    }

    /**
     * Frees one audio mid and one video mid held by the user, reports the leave with the
     * subscriber handle id, and forgets the publisher. Parked manual tasks for the user then do
     * nothing because they check streamList, while parked auto tasks still run.
     */
    private synchronized void onUserLeave(long userId, String name) {
        logDebug("[dc] onUserLeave, uid:" + userId + ",name:" + name + ",audioTrack size:" + audioTracksMap.size() + ", videoTrack size:" + videoTracksMap.size());

        audioTracksMap.values().remove(userId);
        videoTracksMap.values().remove(userId);

        if (mCallback != null) {
            mCallback.onPublisherLeave(userId, subscriber_handleId.longValue());
        }
        streamList.removePublisher(userId);
    }

    /**
     * The notify methods only log; none of them reaches the callback.
     */
    private void notifyUserJoined(long userId, String name) {
        logDebug("[dc] onUserJoin, uid:" + userId + ",name:" + name);
    }

    private void notifyPublished(long userId, String name, ArrayList<DataChannelSignal.Callback.StreamInfo> streams) {
        logDebug("[dc] onPublished, uid:" + userId + ",name:" + name);
    }

    private void notifyUnPublished(long userId, String name) {
        logDebug("[dc] onUnPublished, uid:" + userId + ",name:" + name);
    }

    /**
     * Maps the publish_mode string to bits: "av" gives 6 (AUDIO_TYPE | VIDEO_TYPE), the single
     * modes give their own type, and anything else, including a missing field, gives 0.
     */
    private static int parsePublishMode(String type) {
        if ("av".equals(type)) {
            return DataChannelSignal.Callback.StreamType.AUDIO_TYPE
                    | DataChannelSignal.Callback.StreamType.VIDEO_TYPE;
        } else if ("audio_only".equals(type)) {
            return DataChannelSignal.Callback.StreamType.AUDIO_TYPE;
        } else if ("video_only".equals(type)) {
            return DataChannelSignal.Callback.StreamType.VIDEO_TYPE;
        } else if ("data_only".equals(type)) {
            return DataChannelSignal.Callback.StreamType.DATA_TYPE;
        }
        return 0;
    }

    /**
     * Unknown or null strings give NULL_TYPE, because the constant-first equals calls never throw.
     */
    private static int parseStreamType(String type) {
        if ("audio".equals(type)) {
            return DataChannelSignal.Callback.StreamType.AUDIO_TYPE;
        } else if ("video".equals(type)) {
            return DataChannelSignal.Callback.StreamType.VIDEO_TYPE;
        } else if ("data".equals(type)) {
            return DataChannelSignal.Callback.StreamType.DATA_TYPE;
        }
        return DataChannelSignal.Callback.StreamType.NULL_TYPE;
    }

    /**
     * When headerVersion is above 0, the frame is two header bytes followed by the message bytes;
     * the first header byte stays 0 and the second depends on type. Example: "ab" on type 2
     * becomes 00 01 61 62. Lengths are counted in encoded bytes from getBytes with the default
     * charset, so a three-byte character adds 3, not 1. With headerVersion 0 or less, only the
     * message bytes are sent.
     */
    private ByteBuffer buildMessageBuffer(String message, int type) {

        // 需要消息头时，前两个字节为头部，第二个字节由发送类型决定
        if (mRoomInfo.headerVersion > 0) {
            // Types 2 and 4 share 0x01, types 5, 7, 8 and 9 share 0x05, and any type outside 1 to
            // 9 leaves the second byte 0.
            byte[] finalMsg = new byte[message.getBytes().length + 2];
            if (type == 1) {
                finalMsg[1] = 0x09;
            } else if (type == 2) {
                finalMsg[1] = 0x01;
            } else if (type == 3) {
                finalMsg[1] = 0x08;
            } else if (type == 4) {
                finalMsg[1] = 0x01;
            } else if (type == 5) {
                finalMsg[1] = 0x05;
            } else if (type == 6) {
                finalMsg[1] = 0x03;
            } else if (type == 7) {
                finalMsg[1] = 0x05;
            } else if (type == 8) {
                finalMsg[1] = 0x05;
            } else if (type == 9) {
                finalMsg[1] = 0x05;
            }
            System.arraycopy(message.getBytes(),0, finalMsg, 2, message.getBytes().length);
            return ByteBuffer.wrap(finalMsg);
        } else {
            return ByteBuffer.wrap(message.getBytes());
        }
    }
}
