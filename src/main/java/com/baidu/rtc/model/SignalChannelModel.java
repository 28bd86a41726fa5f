/*
 * Builds and parses the JSON messages a room client uses to join a media session over a signalling
 * channel, and holds small helpers for timing and room lookup. A model is built from a
 * ChannelConfig, and channelState later receives the local publisher and subscriber descriptions
 * as JSON strings. isReadyToJoin checks those strings against the config's state and role, and
 * buildJoinTransaction then turns them into a join request. Stream lists from parseStreamInfo feed
 * buildSdpInfo and buildSdpFromString, and parseParticipants reads the server's reply.
 * KeepAliveTimer repeats a caller's task, RateLimiter spaces out calls, and requestRoomInfo makes
 * a blocking HTTP lookup.
 */
package com.baidu.rtc.model;

import android.os.Message;
import android.text.TextUtils;

import com.baidu.rtc.JanusTransaction;
import com.baidu.rtc.base.util.CommonUtils;
import com.baidu.rtc.logreport.LogReporter;
import com.baidu.rtc.model.data.SChannelData;
import com.quavito.Logging;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one channel configuration; the instance methods read config at call time, so
 * changes to its fields show up in the next message built.
 */
public class SignalChannelModel {
    private static final String TAG = "brtc_model";

    /**
     * Shared with the caller by reference, not copied; every builder below reads its current field
     * values.
     */
    private SChannelData.ChannelConfig config = null;
    /**
     * Created once in the constructor and reused across start and stop calls, since KeepAliveTimer
     * makes a fresh Timer whenever it has none.
     */
    private KeepAliveTimer keepAliveTimer = null;
    /**
     * Public and changed from outside: publisherInfo and subscriberInfo are filled in before a
     * join, and the extension lists are appended to by parseHeaderExtensions during
     * buildJoinTransaction.
     */
    public SChannelData.ChannelState channelState = new SChannelData.ChannelState();

    public SignalChannelModel(SChannelData.ChannelConfig config) {
        this.config = config;
        keepAliveTimer = new KeepAliveTimer();
    }

    /**
     * Only roomName is URL-encoded; appId, userId and token are appended as they are. Optional
     * flags follow a fixed order, so with multistream on and kcpConv 5 the URL ends in
     * "&token=T&enable_multistream=true&shortlived=true".
     */
    public String buildSignalUrl(String url, boolean compulsive) {
        String signalUrl = new StringBuilder().append(url).append("?appid=").append(config.appId)
                .append("&roomname=").append(CommonUtils.urlEncode(config.roomName))
                .append("&uid=").append(config.userId)
                .append("&token=").append(config.token).toString();
        if (config.enableMultiStream) {
            signalUrl = signalUrl + "&enable_multistream=true";
        }
        // Side effect: the global log reporter takes the user id each time a URL is built, even
        // though that has nothing to do with the returned string.
        LogReporter.getInstance().setUserId(config.userId);
        if (compulsive) {
            signalUrl = signalUrl + "&compulsive=true";
        }
        if (config.roomMode == Constants.RoomMode.BDRTC_ROOM_BIG_ROOM) {
            signalUrl = signalUrl + "&largeroom=true";
        }
        if (config.enablePruneSignal) {
            signalUrl = signalUrl + "&enablePruneSignal=true";
        }
        // Any kcpConv above zero marks the connection short-lived; zero or a negative value leaves
        // the flag off.
        return config.kcpConv > 0 ? signalUrl + "&shortlived=true" : signalUrl;
    }

    /**
     * Needed before another join, because parseHeaderExtensions only appends; without the clear, a
     * second join would leave duplicate extension entries in both lists.
     */
    public void resetState() {
        channelState.audioExtensions.clear();
        channelState.videoExtensions.clear();
        channelState.publisherParticipant = null;
        channelState.subscriberParticipant = null;
        channelState.publisherInfo = null;
        channelState.subscriberInfo = null;
    }

    /**
     * The checks run in order and the first match decides. For example, role 1 with state 1, not
     * switching, and only publisherInfo set returns false unless publishOnlyJoin is on, because
     * both descriptions are then needed.
     */
    public boolean isReadyToJoin() {
        // Outside a role switch the config state must be exactly 1. During a switch it must be
        // exactly 3, and the next check enforces that.
        if (config.state != 1 && !config.switchingRole) {
            Logging.e(TAG, "brtcJoinRoomV4, state invalid, " + config.state);
            return false;
        }
        if (config.state != 3 && config.switchingRole) {
            Logging.e(TAG, "brtcJoinRoomV4, switchRoleIng state invalid, " + config.state);
            return false;
        }
        // publishOnlyJoin comes before any role test, so with a publisher description present it
        // allows a join whatever the role is.
        if (config.publishOnlyJoin && !TextUtils.isEmpty(channelState.publisherInfo)) {
            return true;
        }
        if (config.switchingRole && config.role == 1 && !TextUtils.isEmpty(channelState.publisherInfo)) {
            return true;
        }
        if (config.role == 1) {
            if (!TextUtils.isEmpty(channelState.publisherInfo) && !TextUtils.isEmpty(channelState.subscriberInfo)) {
                return true;
            }
        }
        // Role 2 needs only the subscriber description. Any role other than 1 or 2 falls through
        // to false here.
        return config.role == 2 && !TextUtils.isEmpty(channelState.subscriberInfo);
    }

    /**
     * Returns null if any step throws. The join body lists up to two participants, publisher first
     * and then subscriber, each added only when its description string is non-empty.
     */
    public JanusTransaction buildJoinTransaction() {
        String pid = channelState.publisherInfo;
        String offer = channelState.subscriberInfo;
        // Clearing the offer during a switch to role 1 means the subscriber block below is
        // skipped, so only a publisher participant is sent.
        if (config.switchingRole && config.role == 1) {
            offer = "";
        }

        int subscriberCount = config.subscribeStreamCount;

        JSONObject content = new JSONObject();
        JSONObject body = new JSONObject();
        try {
            JanusTransaction transaction = new JanusTransaction();
            content.putOpt("version", "brtc_v4");
            content.putOpt("brtc", "brtc_join");
            content.putOpt("transaction", transaction.transactionId);
            body.putOpt("appId", config.appId);
            body.putOpt("roomName", config.roomName);
            body.putOpt("userId", config.userId);
            body.putOpt("display", config.displayName);
            // The body carries a fixed token string; the config token goes only into the URL from
            // buildSignalUrl.
            body.putOpt("token", "no_token");

            JSONObject sessionConfig = new JSONObject();
            // isEmpty is called straight on mediaServerIdc and sdkTag, so both must be non-null;
            // otherwise the throw is caught below and the method returns null. mediaServerIp alone
            // is null-checked through TextUtils.
            if (!config.mediaServerIdc.isEmpty())  {
                sessionConfig.putOpt("mediaserveridc", config.mediaServerIdc);
            }
            if (!TextUtils.isEmpty(config.mediaServerIp)) {
                sessionConfig.put("mediaserverip", config.mediaServerIp);
            }
            if (!config.sdkTag.isEmpty()) {
                sessionConfig.putOpt("sdktag", config.sdkTag);
            }
            body.put("sessionConfig", sessionConfig);

            // roomConfig
            JSONObject roomConfig = new JSONObject();
            roomConfig.putOpt("videocodec", config.videoCodec);
            roomConfig.putOpt("audiocodec", config.audioCodec);
            // Adds an "rtmp" entry to roomConfig only in room-transmission mode; the return value
            // is not needed here.
            buildRoomRtmpConfig(roomConfig);

            // Modes 3 and 2 map to named strings; every other value, including 0 and 1, sends
            // "auto".
            if (config.subscribeMode == 3) {
                roomConfig.putOpt("subscribeMode", "audio_auto");
            } else if (config.subscribeMode == 2) {
                roomConfig.putOpt("subscribeMode", "manual");
            } else {
                roomConfig.putOpt("subscribeMode", "auto");
            }
            body.putOpt("roomConfig", roomConfig);

            content.putOpt("body", body);
            JSONArray participants = new JSONArray();

            // build publisher
            if (!TextUtils.isEmpty(pid)) {
                // Fills channelState's extension lists from the same publisher string before the
                // SDP is built; see resetState for why they must be cleared between joins.
                parseHeaderExtensions(channelState.videoExtensions, channelState.audioExtensions, pid);
                JSONObject publisherObj = new JSONObject();
                // Extension ids 14, 4 and 10 are written as fixed values, and the first two only
                // when audio or video is enabled. The ids parsed just above are not used for them.
                JSONObject sdpInfo = buildSdpFromString(pid);
                if (config.enableAudio) {
                    sdpInfo.putOpt("audioLevelExtId", 14);
                }
                if (config.enableVideo) {
                    sdpInfo.putOpt("transportWideCcExtId", 4);
                }
                sdpInfo.putOpt("midExtId", 10);
                publisherObj.putOpt("encryptMode", SChannelData.getEncryptMode(config.encryptType));
                publisherObj.putOpt("ptype", "publisher");
                if (config.kcpConv > 0) {
                    publisherObj.putOpt("kcpDatachannel", true);
                    publisherObj.putOpt("kcpConv", config.kcpConv);
                }
                publisherObj.putOpt("sdpInfo", sdpInfo);

                // anchor情况下，添加rtmp转推配置到publisher
                buildAnchorRtmpConfig(publisherObj);

                // Before this point buildAnchorRtmpConfig has added the anchor-mode rtmp block and
                // window id, if configured, to this publisher object.
                participants.put(publisherObj);
            }

            // build subscriber
            if (!TextUtils.isEmpty(offer)) {
                JSONObject subscriberObj = new JSONObject();
                // Creates subscribeStreamCount copies of each audio and video stream with fresh
                // ssrcs and mids 0, 1, 2 and so on; see createStreams.
                ArrayList<StreamInfo> list = createStreams(offer, subscriberCount);
                JSONObject subscribeSdp = buildSdpInfo(list);
                subscribeSdp.putOpt("audioLevelExtId", 14);
                subscriberObj.putOpt("ptype", "subscriber");
                subscriberObj.putOpt("streamCreateMode", "pre_create");
                subscriberObj.putOpt("sdpInfo", subscribeSdp);

                subscriberObj.putOpt("encryptMode", SChannelData.getEncryptMode(config.encryptType));
                if (config.kcpConv > 0) {
                    subscriberObj.putOpt("kcpDatachannel", true);
                    subscriberObj.putOpt("kcpConv", config.kcpConv);
                }

                participants.put(subscriberObj);

                // The pre-created stream list goes back to the caller as a Message with what 100
                // on the transaction. It is set only when a subscriber is built, otherwise the
                // message stays as the transaction left it.
                Message msg = new Message();
                msg.what = 100;
                msg.obj = list;
                transaction.message = msg;
            }
            body.putOpt("participants", participants);
            transaction.content = content;
            return transaction;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the primary live-transfer settings when their URL is non-empty and their mode is room
     * transmission, otherwise the extra settings under the same test. The object is returned
     * whether or not it was attached, so it is empty when neither set applies.
     */
    public JSONObject buildRoomRtmpConfig(JSONObject roomConfig) {
        JSONObject rtmp = new JSONObject();
        try {
            if (!config.liveTransferUrl.isEmpty()
                    && config.liveTransferMode == Constants.RtcLiveTransferMode.RTC_LIVE_TRANSFER_MODE_ROOM_TRANSMISSION) {
                rtmp.putOpt("url", config.liveTransferUrl);
                if (!config.liveTransferMixTemplate.isEmpty()) {
                    rtmp.putOpt("mixTemplate", config.liveTransferMixTemplate);
                }
                roomConfig.putOpt("rtmp", rtmp);
            } else if (!config.extraLiveTransferUrl.isEmpty()
                    && config.extraLiveTransferMode == Constants.RtcLiveTransferMode.RTC_LIVE_TRANSFER_MODE_ROOM_TRANSMISSION) {
                rtmp.putOpt("url", config.extraLiveTransferUrl);
                if (!config.extraLiveTransferMixTemplate.isEmpty()) {
                    rtmp.putOpt("mixTemplate", config.extraLiveTransferMixTemplate);
                }
                roomConfig.putOpt("rtmp", rtmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtmp;
    }

    /**
     * Same primary-then-extra choice as buildRoomRtmpConfig but for anchor mode, adding the mix
     * flag. The window id is added on its own test, even when no rtmp block is written.
     */
    public JSONObject buildAnchorRtmpConfig(JSONObject publisherObj) {
        JSONObject content = new JSONObject();
        try {
            if (!config.liveTransferUrl.isEmpty()
                    && config.liveTransferMode == Constants.RtcLiveTransferMode.RTC_LIVE_TRANSFER_MODE_ANCHOR_TRASNSMISSION) {
                content.putOpt("url", config.liveTransferUrl);
                if (!config.liveTransferMixTemplate.isEmpty()) {
                    content.putOpt("mixTemplate", config.liveTransferMixTemplate);
                }
                content.putOpt("mix", config.liveTransferMix);
                publisherObj.putOpt("rtmp", content);
            } else if (!config.extraLiveTransferUrl.isEmpty()
                    && config.extraLiveTransferMode == Constants.RtcLiveTransferMode.RTC_LIVE_TRANSFER_MODE_ANCHOR_TRASNSMISSION) {
                content.putOpt("url", config.extraLiveTransferUrl);
                if (!config.extraLiveTransferMixTemplate.isEmpty()) {
                    content.putOpt("mixTemplate", config.extraLiveTransferMixTemplate);
                }
                content.putOpt("mix", config.extraLiveTransferMix);
                publisherObj.putOpt("rtmp", content);
            }

            if (!config.windowIdInBypass.isEmpty()) {
                publisherObj.putOpt("window_id_in_bypass", config.windowIdInBypass);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Takes connection-level ICE and encryption fields from the first stream only and treats them
     * as the same for all streams. It changes the given StreamInfo objects, setting their codecs
     * and mediaIndex, before serializing them.
     */
    public JSONObject buildSdpInfo(ArrayList<StreamInfo> list) {
        JSONObject sdpInfo = new JSONObject();
        try {
            Logging.d(TAG, "parseSdpInfo, size:" + list.size() + ", list:" + list);
            // An empty list gives an empty object with no "streams" key, not an empty array.
            if (list.size() == 0) {
                return sdpInfo;
            }

            sdpInfo.putOpt("clientIceUfrag", list.get(0).iceUfrag);
            sdpInfo.putOpt("clientIcePwd", list.get(0).icePwd);
            // encryptType 0 sends DTLS fields and 1 sends SDES fields, with the parsed fingerprint
            // and hashing reused as key info and suite. Any other value sends neither.
            if (config.encryptType == 0) {
                sdpInfo.putOpt("clientDtlsFingerprint", list.get(0).dtlsFingerprint);
                sdpInfo.putOpt("clientDtlsHashing", list.get(0).dtlsHashing);
                sdpInfo.putOpt("clientDtlsRole", list.get(0).dtlsRole);
            } else if (config.encryptType == 1) {
                sdpInfo.putOpt("clientSdesTag", "0");
                sdpInfo.putOpt("clientSdesKeyMethod", "inline");
                sdpInfo.putOpt("clientSdesKeyInfo", list.get(0).dtlsFingerprint);
                sdpInfo.putOpt("clientSdesSuite", list.get(0).dtlsHashing);
            }

            JSONArray streams = new JSONArray();
            int index = 0;
            // mediaIndex is the position in this list, so the subscriber list from createStreams,
            // sorted and renumbered, gets mindex equal to its mid.
            for (StreamInfo streamInfo : list) {
                streamInfo.audioCodec = config.audioCodec;
                streamInfo.videoCodec = config.videoCodec;
                streamInfo.mediaIndex = index;
                streams.put(streamInfo.toJson());
                index++;
            }
            sdpInfo.putOpt("streams", streams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdpInfo;
    }

    /**
     * Expects a flat JSON object whose keys are prefixed audio_, video_ and data_. A stream is
     * added only if its mid is non-empty, in the fixed order audio, video, data. Bad JSON is
     * caught, so the result is empty or partial.
     */
    public static ArrayList<StreamInfo> parseStreamInfo(String pid) {
        Logging.d(TAG, "parseStreamInfo, info:" + pid);
        ArrayList<StreamInfo> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(pid);
            if (!TextUtils.isEmpty(root.optString("audio_mid"))) {
                StreamInfo info = new StreamInfo(StreamInfoType.AUDIO);
                info.ssrc = root.optLong("audio_ssrc");
                info.payloadType = root.optInt("audio_pt");
                info.mid = root.optString("audio_mid");

                info.dtlsFingerprint = root.optString("audio_hash");
                info.dtlsHashing = root.optString("audio_algo");
                info.dtlsRole = root.optString("audio_dtlsRole");
                info.iceUfrag = root.optString("audio_iceUfrag");
                info.icePwd = root.optString("audio_icePwd");
                list.add(info);
            }

            // parse video
            if (!TextUtils.isEmpty(root.optString("video_mid"))) {
                StreamInfo info = new StreamInfo(StreamInfoType.VIDEO);
                info.ssrc = root.optLong("video_ssrc");
                info.payloadType = root.optInt("video_pt");
                info.mid = root.optString("video_mid");

                info.dtlsFingerprint = root.optString("video_hash");
                info.dtlsHashing = root.optString("video_algo");
                info.dtlsRole = root.optString("video_dtlsRole");
                info.iceUfrag = root.optString("video_iceUfrag");
                info.icePwd = root.optString("video_icePwd");

                // parse flexfec
                int ffPt= root.optInt("video_flexfec_pt", 0);
                // FlexFEC fields are set only for a positive payload type; otherwise they stay 0,
                // and toJson then leaves them out.
                if (ffPt > 0) {
                    info.flexfecPayloadType = ffPt;
                    info.flexfecSsrc = root.optLong("video_flexfec_ssrc", 0);
                    info.flexfecClockRate = root.optInt("video_flexfec_clock_rate", 0);
                }
                list.add(info);
            }

            // parse data
            if (!TextUtils.isEmpty(root.optString("data_mid"))) {
                StreamInfo info = new StreamInfo(StreamInfoType.DATA);

                info.ssrc = root.optLong("data_ssrc");
                info.payloadType = root.optInt("data_pt");
                info.mid = root.optString("data_mid");

                info.dtlsFingerprint = root.optString("data_hash");
                info.dtlsHashing = root.optString("data_algo");
                info.dtlsRole = root.optString("data_dtlsRole");
                info.iceUfrag = root.optString("data_iceUfrag");
                info.icePwd = root.optString("data_icePwd");
                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Missing keys give the optLong and optString defaults, 0 and "", rather than an error.
     */
    public static Constants.RtcRoomUserInfo parseUserInfo(JSONObject object) {
        Constants.RtcRoomUserInfo userInfo = new Constants.RtcRoomUserInfo();
        userInfo.userId = object.optLong("id");
        userInfo.userName = object.optString("display");
        userInfo.attribute = object.optString("attribute");
        return userInfo;
    }

    /**
     * Result lies in 1000000000 to 1999999999: nextInt(1000000000) gives 0 to 999999999, and the
     * largest sum stays under Integer.MAX_VALUE 2147483647. Values can repeat, since nothing
     * checks for uniqueness.
     */
    public static int randomId() {
        Random rnd = new Random();
        return 1000000000 + rnd.nextInt(1000000000);
    }

    /**
     * Worked case: audio mid "0", video "1", data "2" with count 2 and both media enabled sorts to
     * [a,v,d]. Duplication appends copies a and v, then mids are renumbered 0 to 4. Audio ssrcs
     * come from audioIdList[0] and [1], video from videoIdList[0] and [1], and the data stream
     * keeps its parsed ssrc.
     */
    private ArrayList<StreamInfo> createStreams(String info, int count) {
        ArrayList<Integer> audioIdList = new ArrayList<>();
        ArrayList<Integer> videoIdList = new ArrayList<>();
        ArrayList<Integer> videoFFIdList = new ArrayList<>();
        // One id per copy for each media kind; count must be at least 1 if audio or video survives
        // filtering, otherwise get on an empty id list below throws.
        for (int i = 0; i < count; i++) {
            audioIdList.add(randomId());
            videoIdList.add(randomId());
            videoFFIdList.add(randomId());
        }
        // 按count创建流信息
        ArrayList<StreamInfo> list = parseStreamInfo(info);
        // If any parsed video stream has FlexFEC, every video stream gets a fresh FEC ssrc below;
        // copies inherit the FEC payload type from copy().
        boolean accecptFec = false;
        for (StreamInfo streamInfo : list) {
            if (streamInfo.mediaType == StreamInfoType.VIDEO && streamInfo.flexfecPayloadType > 0) {
                accecptFec = true;
                break;
            }
        }

        // Mids are compared as strings, so "10" sorts before "2"; parseStreamInfo keeps only
        // non-empty mids, so compareTo never sees null.
        Collections.sort(list, new Comparator<StreamInfo>() {
            @Override
            public int compare(StreamInfo stream, StreamInfo t1) {
                return stream.mid.compareTo(t1.mid);
            }
        });

        // The iterator's remove is used because removing from the list inside a for-each would
        // throw ConcurrentModificationException.
        Iterator<StreamInfo> ite = list.iterator();
        while (ite.hasNext()) {
            StreamInfo info1 = ite.next();
            if (!config.enableVideo && info1.mediaType == StreamInfoType.VIDEO) {
                ite.remove();
                Logging.d(TAG,"remove video type");
                continue;
            }

            if (!config.enableAudio && info1.mediaType == StreamInfoType.AUDIO) {
                ite.remove();
                Logging.d(TAG,"remove audio type");
            }
        }

        // Runs after filtering, so disabled media are never duplicated.
        list = duplicateStreams(list, count);
        int videoIndex = 0;
        int audioIndex = 0;
        int index = 0;
        Logging.d(TAG, "parseSdpInfo2, list.size:" + list.size() + ", ssrc:"+videoIdList.size());
        // Separate counters keep the audio and video id lists in step with how many streams of
        // each kind have been seen; data streams use neither.
        for (StreamInfo info1 : list) {
            if (info1.mediaType == StreamInfoType.AUDIO) {
                info1.ssrc = audioIdList.get(audioIndex++);
            } else if (info1.mediaType == StreamInfoType.VIDEO) {
                info1.ssrc = videoIdList.get(videoIndex++);
                if (accecptFec) {
                    info1.flexfecSsrc = videoFFIdList.get(videoIndex - 1);
                }
            }
            // Overwrites the mids duplicateStreams assigned, so final mids are simply list
            // positions.
            info1.mid = "" + index++;
        }

        return list;
    }

    /**
     * Changes and returns the same list. It appends count minus 1 copies of each audio and video
     * stream, never data, with mids going on from the original size; count 1 or less adds nothing.
     */
    private ArrayList<StreamInfo> duplicateStreams(ArrayList<StreamInfo> list, int count) {
        int index = list.size();
        ArrayList<StreamInfo> vlist = new ArrayList<>();
        for (int i = 1; i < count; i++) {
            for (StreamInfo streamInfo : list) {
                StreamInfo info = streamInfo.copy();
                if (info.mediaType == StreamInfoType.AUDIO || info.mediaType == StreamInfoType.VIDEO) {
                    info.mid = "" + index++;
                    vlist.add(info);
                }
            }
        }
        list.addAll(vlist);
        return list;
    }

    /**
     * Same output as buildSdpInfo, but parses the list itself from a stream-info JSON string, so
     * the caller never holds the StreamInfo objects.
     */
    private JSONObject buildSdpFromString(String info) {
        JSONObject sdpInfo = new JSONObject();
        try {
            ArrayList<StreamInfo> list = parseStreamInfo(info);
            Logging.d(TAG, "parseSdpInfo, size:" + list.size() + ", list:" + list);
            if (list.size() == 0) {
                return sdpInfo;
            }

            sdpInfo.putOpt("clientIceUfrag", list.get(0).iceUfrag);
            sdpInfo.putOpt("clientIcePwd", list.get(0).icePwd);
            if (config.encryptType == 0) {
                sdpInfo.putOpt("clientDtlsFingerprint", list.get(0).dtlsFingerprint);
                sdpInfo.putOpt("clientDtlsHashing", list.get(0).dtlsHashing);
                sdpInfo.putOpt("clientDtlsRole", list.get(0).dtlsRole);
            } else if (config.encryptType == 1) {
                sdpInfo.putOpt("clientSdesTag", "0");
                sdpInfo.putOpt("clientSdesKeyMethod", "inline");
                sdpInfo.putOpt("clientSdesKeyInfo", list.get(0).dtlsFingerprint);
                sdpInfo.putOpt("clientSdesSuite", list.get(0).dtlsHashing);
            }

            JSONArray streams = new JSONArray();
            int index = 0;
            for (StreamInfo streamInfo : list) {
                streamInfo.audioCodec = config.audioCodec;
                streamInfo.videoCodec = config.videoCodec;
                streamInfo.mediaIndex = index;
                streams.put(streamInfo.toJson());
                index++;
            }
            sdpInfo.putOpt("streams", streams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdpInfo;
    }

    /** Where and how the server's side of a connection answers: what the mocked descriptions are built from. */
    public static class ConnectionInfo {
        public String serverIp;
        public int serverPort;
        public String iceUfrag;
        /** "host" for a server on a fixed address. */
        public String candidateType = "host";
        /** The server's DTLS role as an a=setup value. */
        public String setup;
        /** "sha-256 AA:BB:..." or the fingerprint value alone. */
        public String fingerprint;
    }

    /**
     * Server-side details for one participant, read from the join reply by parseParticipants.
     */
    public static class ParticipantInfo {
        public String participantType;
        public long handleId;

        public String iceUfrag;
        public String icePwd;
        public String fingerprint;
        public String algorithm;
        public String dtlsRole;

        public String serverIp;
        public int port;

        public boolean isPublisher() {
            return "publisher".equals(participantType);
        }

        public boolean isSubscriber() {
            return "subscriber".equals(participantType);
        }
    }

    /**
     * Every participant gets the same mediaserver ip and port. If participants, mediaserver or a
     * participant's sdpInfo is missing, the null access throws inside the try and the list built
     * so far is returned.
     */
    public ArrayList<ParticipantInfo> parseParticipants(JSONObject content) {
        ArrayList<ParticipantInfo> list = new ArrayList<>();
        try {
            JSONArray jsonArray = content.optJSONArray("participants");
            if (jsonArray.length() == 0) {
                return list;
            }

            String ip = content.optJSONObject("mediaserver").optString("ip");
            int port = content.optJSONObject("mediaserver").optInt("port");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONObject sdpInfo = jsonObject.optJSONObject("sdpInfo");

                ParticipantInfo info = new ParticipantInfo();
                info.handleId = jsonObject.optLong("handleId");
                info.participantType = jsonObject.optString("ptype");
                info.iceUfrag = sdpInfo.optString("serverIceUfrag");
                info.icePwd = sdpInfo.optString("serverIcePwd");
                // Picks the server fields to match the encryption the client sent; dtlsRole is
                // filled only for encryptType 0 and stays null otherwise.
                if (config.encryptType == 0) {
                    info.algorithm = sdpInfo.optString("serverDtlsHashing");
                    info.fingerprint = sdpInfo.optString("serverDtlsFingerprint");
                    info.dtlsRole = sdpInfo.optString("serverDtlsRole");
                } else if (config.encryptType == 1) {
                    info.algorithm = sdpInfo.optString("serverSdesSuite");
                    info.fingerprint = sdpInfo.optString("serverSdesKeyInfo");
                }

                info.serverIp = ip;
                info.port = port;

                list.add(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Plain int constants with source retention; mediaType fields hold these values, and
     * parseMediaType returns the same numbers for "video" and "audio".
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StreamInfoType {
        int NONE = 0;
        int VIDEO = 1;
        int AUDIO = 2;
        int DATA = 3;
    }

    /**
     * One media section of a local description. Fields are filled by parseStreamInfo,
     * createStreams and the SDP builders, and serialized by toJson.
     */
    public static class StreamInfo {
        public int mediaType;
        public long ssrc;
        public int payloadType;
        public int mediaIndex;

        public String mid;

        public String codec;
        public String dtlsFingerprint;
        public String dtlsHashing;
        public String dtlsRole;
        public String iceUfrag;
        public String icePwd;

        public String videoCodec;
        public String audioCodec;

        public long flexfecSsrc;
        public int flexfecPayloadType;
        public int flexfecClockRate;
        /** 1 on a stream a subscriber mid is switched to; 3 on a stream that is not sent. */
        public int state;

        /**
         * The default codec is set only for audio and video, and data leaves it null; toJson
         * writes audioCodec or videoCodec, not this field.
         */
        public StreamInfo(int streamType) {
            mediaType = streamType;

            if (mediaType == StreamInfoType.AUDIO) {
                codec = "opus";
            } else if (mediaType == StreamInfoType.VIDEO) {
                codec = "h264";
            }
        }

        public StreamInfo copy() {
            StreamInfo streamInfo = new StreamInfo(mediaType);
            streamInfo.ssrc = ssrc;
            streamInfo.payloadType = payloadType;
            // Copies do not keep mediaIndex or state: mediaIndex is reset to 0 and state keeps the
            // default 0, and the SDP builders set mediaIndex again.
            streamInfo.mediaIndex = 0;
            streamInfo.mid = mid;
            streamInfo.dtlsFingerprint = dtlsFingerprint;
            streamInfo.dtlsHashing = dtlsHashing;
            streamInfo.dtlsRole = dtlsRole;
            streamInfo.iceUfrag = iceUfrag;
            streamInfo.icePwd = icePwd;
            streamInfo.codec = codec;
            streamInfo.flexfecSsrc = flexfecSsrc;
            streamInfo.flexfecPayloadType = flexfecPayloadType;
            streamInfo.flexfecClockRate = flexfecClockRate;
            streamInfo.videoCodec = videoCodec;
            streamInfo.audioCodec = audioCodec;
            return streamInfo;
        }

        /**
         * Returns "" for NONE or any unknown type, and toJson then writes that as the type.
         */
        public String typeName() {
            String typeName = "";
            if (mediaType == StreamInfoType.VIDEO) {
                typeName = "video";
            } else if (mediaType == StreamInfoType.AUDIO) {
                typeName = "audio";
            } else if (mediaType == StreamInfoType.DATA){
                typeName = "data";
            }
            return typeName;
        }

        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.putOpt("mid", mid);
                object.putOpt("mindex", mediaIndex);
                object.putOpt("type", typeName());
                Logging.d(TAG, "StreamInfo parse," + typeName());
                // Data streams stop after mid, mindex and type, with no codec, payload type or
                // ssrc.
                if (mediaType == StreamInfoType.AUDIO || mediaType == StreamInfoType.VIDEO) {
                    if (mediaType == StreamInfoType.AUDIO) {
                        object.putOpt("codec", audioCodec);
                    } else if (mediaType == StreamInfoType.VIDEO) {
                        object.putOpt("codec", videoCodec);
                    }

                    object.putOpt("pt", payloadType);
                    object.putOpt("ssrc", ssrc);

                    // parse flex fec
                    if (mediaType == StreamInfoType.VIDEO) {
                        if (flexfecPayloadType > 0) {
                            object.putOpt("flexfecSsrc", flexfecSsrc);
                            object.putOpt("flexfecPt", flexfecPayloadType);
                            object.putOpt("flexfecRate", flexfecClockRate);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * Error codes as plain ints with source retention; no method here checks them.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SessionErrorType {
        int NONE = 0;
        int AUTH_FAIL = 401;
        int APP_NO_MONEY = 403;
        int ROOM_DISBANDED = 505;
        int USER_KICK_OUT = 504;
    }

    public static final String AUDIO_LEVEL_EXT_URI = "urn:ietf:params:rtp-hdrext:ssrc-audio-level";
    public static final String TRANSPORT_WIDE_CC_EXT_URI = "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01";
    public static final String MID_EXT_URI = "urn:ietf:params:rtp-hdrext:sdes:mid";

    // 解析音视频头扩展的ID值
    private void parseHeaderExtensions(ArrayList<SChannelData.HeaderExtension> videoExtensions,
                                      ArrayList<SChannelData.HeaderExtension> audioExtensions, String info) {
        // Each extension entry's "url" key goes into the uri field. Entries are appended, so the
        // caller must clear the lists first, as resetState does. Bad JSON stops parsing, and
        // entries read before the error are kept.
        try {
            JSONObject root = new JSONObject(info);
            JSONArray videoExtArray = root.optJSONArray("video_ext");
            for (int i = 0; videoExtArray != null && i < videoExtArray.length(); i++) {
                JSONObject extObj = videoExtArray.getJSONObject(i);
                SChannelData.HeaderExtension extension = new SChannelData.HeaderExtension();
                extension.id = extObj.optInt("id");
                extension.uri = extObj.optString("url");
                if (videoExtensions != null) {
                    videoExtensions.add(extension);
                }
            }
            JSONArray audioExtArray = root.optJSONArray("audio_ext");
            for (int i = 0; audioExtArray != null && i < audioExtArray.length(); i++) {
                JSONObject extObj = audioExtArray.getJSONObject(i);
                SChannelData.HeaderExtension extension = new SChannelData.HeaderExtension();
                extension.id = extObj.optInt("id");
                extension.uri = extObj.optString("url");
                if (audioExtensions != null) {
                    audioExtensions.add(extension);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id of the first entry whose uri matches exactly, or -1 when none does or the
     * list is empty.
     */
    private int findExtensionId(ArrayList<SChannelData.HeaderExtension> extensions, String uri) {
        for (SChannelData.HeaderExtension extension : extensions) {
            if (extension.uri.equals(uri)) {
                return extension.id;
            }
        }
        return -1;
    }

    /**
     * Keeps the first time each id appears, in array order, and drops repeats by BigInteger
     * equality. Each element must be an object with a numeric feed_id; otherwise a null element or
     * the BigInteger constructor throws, and nothing here catches it.
     */
    public static ArrayList<BigInteger> parseFeedIds(JSONArray array) {
        ArrayList<BigInteger> feedIds = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonObject = array.optJSONObject(i);
            BigInteger feedId = new BigInteger(jsonObject.optString("feed_id"));
            if (!feedIds.contains(feedId)) {
                feedIds.add(feedId);
            }
        }
        return feedIds;
    }

    /**
     * Returns false only for a null object. Parse errors are logged, and true is still returned
     * with whatever fields were set before the error.
     */
    public static boolean fillFeedInfo(TransceiverInfo feedInfo, JSONObject object) {
        if (object == null) {
            return false;
        }
        try {
            feedInfo.mid = object.optString("mid");

            feedInfo.type = object.optString("type");
            feedInfo.active = object.optBoolean("active");
            feedInfo.ready = object.optBoolean("ready");
            feedInfo.description = object.optString("description");
            // An empty description falls back to the feed_stream_description key.
            if (TextUtils.isEmpty(feedInfo.description)) {
                feedInfo.description = object.optString("feed_stream_description");
            }

            String feedid_string = object.optString("feed_id");
            // feedId is left as it was when feed_id is missing or empty, so a reused
            // TransceiverInfo keeps its old id.
            if (!TextUtils.isEmpty(feedid_string)) {
                feedInfo.feedId = new BigInteger(feedid_string);
            }
            feedInfo.feedMid = object.optString("feed_mid");
            feedInfo.feedDisplay = object.optString("feed_display");
        } catch (Exception e) {
            Logging.e(TAG, "StreamInfo, parse:" + object + ", error:" + e.getMessage());
        }
        return true;
    }

    /**
     * Case-sensitive: "Video" and "data" both give 0, as do null and "".
     */
    public static int parseMediaType(String type) {
        if (TextUtils.isEmpty(type)) {
            return 0;
        }
        if (type.equals("video")) {
            return 1;
        } else if (type.equals("audio")) {
            return 2;
        }
        return 0;
    }

    /**
     * Null or empty input gives a new empty list; otherwise one RtcStream per entry, in the same
     * order.
     */
    public static ArrayList<Constants.RtcStream> toRtcStreams(ArrayList<TransceiverInfo> streams) {
        ArrayList<Constants.RtcStream> rtcStreams = new ArrayList<>();
        if (streams == null || streams.size() == 0) {
            return rtcStreams;
        }

        for (TransceiverInfo feedInfo : streams) {
            Constants.RtcStream rtcStream = new Constants.RtcStream();
            rtcStream.desc = feedInfo.description;
            rtcStream.uid = feedInfo.feedId;
            rtcStream.type = parseMediaType(feedInfo.type);
            rtcStreams.add(rtcStream);
        }
        return rtcStreams;
    }

    /**
     * per is the repeat period in milliseconds; the first run comes after a third of it. See
     * KeepAliveTimer.schedule.
     */
    public void startKeepTimer(Runnable runnable, int per) {
        if (keepAliveTimer != null) {
            keepAliveTimer.schedule(runnable, per);
            Logging.d(TAG, "startKeepTimer, per:" + per);
        }
    }

    /**
     * Cancels both the task and the Timer thread; a later startKeepTimer works because schedule
     * creates a new Timer.
     */
    public void stopKeepTimer() {
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            Logging.d(TAG, "stopKeepTimer");
        }
    }

    /**
     * Holds at most one scheduled task; scheduling again replaces it on the same Timer. Both
     * methods are synchronized on the instance, so start and stop from different threads do not
     * overlap.
     */
    public static class KeepAliveTimer {
        private TimerTask task;
        private Timer timer;

        public synchronized void schedule(final Runnable runnable, int delay) {
            if (timer == null) {
                timer = new Timer();
            }
            
            // Cancels the old task first so two keep-alive tasks never run together after a
            // reschedule.
            if (task != null) {
                task.cancel();
                task = null;
            }
            
            task = new TimerTask() {
                @Override
                public void run() {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            };
            // With delay 3000, the first run is at 1000 ms and then one every 3000 ms.
            // java.util.Timer throws IllegalArgumentException for a period of 0 or less, or a
            // negative first delay, so delay must be positive.
            timer.schedule(task, delay / 3, delay);
        }

        /**
         * Setting timer to null matters: a cancelled java.util.Timer cannot take new tasks, so
         * schedule has to build a new one.
         */
        public synchronized void cancel() {
            try {
                if (task != null) {
                    task.cancel();
                    task = null;
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Allows a call only when more than windowMillis have passed since the last allowed call.
	 */
	public static class RateLimiter {
		private static final int DEFAULT_MAX_COUNT = 30;
		private int maxCount = DEFAULT_MAX_COUNT;
		private int windowCount = 0;
		private int windowMillis = 20;
		private long lastTimeMillis = 0;

		/**
		 * A maxCount or windowMillis of zero or less keeps the defaults of 30 and 20.
		 */
		public RateLimiter(int maxCount, int windowMillis) {
			if (maxCount > 0) {
				this.maxCount = maxCount;
			}

			if (windowMillis > 0) {
				this.windowMillis = windowMillis;
			}
		}

		public boolean tryAcquire() {
			long timeMillis = System.currentTimeMillis();
			// The very first call is always allowed and starts the clock.
			if (lastTimeMillis == 0 && windowCount == 0) {
				windowCount += 1;
				lastTimeMillis = timeMillis;
				return true;
			}

			// windowCount is reset to 0 here, before the gap test, whenever it has reached
			// maxCount, so the test below always sees a count under maxCount. With windowMillis
			// 20, calls at 1000, 1015 and 1021 ms are allowed, rejected and allowed.
			if (windowCount >= maxCount) {
				windowCount = 0;
			}

			if (timeMillis > lastTimeMillis + windowMillis && windowCount < maxCount) {
				windowCount += 1;
				lastTimeMillis = timeMillis;
				return true;
			} else {
				return false;
			}
		}
	}

    /**
     * Blocking: execute() runs the POST on the calling thread and can wait up to the 10-second
     * connect and read timeouts. On Android it must stay off the main thread. Any failure returns
     * a RoomInfo with its fields unset.
     */
    public static Constants.RoomInfo requestRoomInfo(String appid, String roomName, String userId, String brtcCenterUrl) {
        Constants.RoomInfo roomInfo = new Constants.RoomInfo();
        try {
            MediaType JSON = MediaType.parse("application/json;charset=utf-8");
			JSONObject requestJson = new JSONObject();
			requestJson.put("appId", appid);
			requestJson.put("roomName", roomName);
			requestJson.put("uId", userId);
			String json = requestJson.toString();

            // The interceptor rebuilds the request without changes and passes it on, so it does
            // not change what is sent.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request origin = chain.request();
                            Request building = origin.newBuilder().build();
                            return chain.proceed(building);
                        }
                    })
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS);

            OkHttpClient httpClient = builder.build();

            RequestBody body = RequestBody.create(JSON, json);

            Request request = new Request.Builder()
                    .url(brtcCenterUrl)
                    .post(body)
                    .build();

            // The response body is read in full as a string; a non-2xx status is not checked, so
            // its body goes to the JSON parse below.
            Response response = httpClient.newCall(request).execute();
            String jsonData = response.body().string();
            Logging.d(TAG, jsonData);
            try {
				JSONObject Jobject = new JSONObject(jsonData);

                String mediaserverip = Jobject.optString("mediaServerIP");
                String mediaserverport = Jobject.optString("mediaServerPort");
                String roomId = Jobject.optString("roomId");
                // Both fields are set only when mediaServerIP is non-empty; otherwise roomID stays
                // unset even if roomId was returned.
                if (!mediaserverip.isEmpty()) {
                    // The URL is built from the returned address with the fixed port 8188 and the
                    // path shown.
                    String serverIP = "ws://" + mediaserverip + ":" + 8188 + "/janus";
					roomInfo.mediaServerURL = serverIP;
					roomInfo.roomID = roomId;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roomInfo;
    }
}
