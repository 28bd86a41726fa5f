package com.baidu.rtc.model.data;

import com.baidu.rtc.model.Constants;
import com.baidu.rtc.model.SignalChannelModel;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;

import java.util.ArrayList;

/**
 * Data of the signalling channel: the room and user it joins with (ChannelConfig) and what the
 * join has gathered so far (ChannelState).
 */
public class SChannelData {

    /** The join settings. state is 1 before a join and 3 while a role switch is pending. */
    public static class ChannelConfig {
        public String appId;
        public String roomName;
        public long roomId;
        public long userId;
        public String displayName;
        public String token;

        public int state;
        /** Constants.RoleType: 1 anchor (publishes and subscribes), 2 audience (subscribes). */
        public int role = Constants.RoleType.RoleAnchor;
        public boolean switchingRole;
        public boolean publishOnlyJoin;
        public Constants.RoomMode roomMode = Constants.RoomMode.BDRTC_ROOM_NORMAL;
        public RtcParameterSettings.RtcSignalChannelMode signalChannelMode =
                RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_TCP;
        public boolean enableMultiStream;
        public boolean enablePruneSignal;
        public int kcpConv;

        public boolean enableAudio = true;
        public boolean enableVideo = true;
        public String audioCodec = "opus";
        public String videoCodec = "h264";
        /** 0 DTLS, 1 SDES, other values no media encryption. */
        public int encryptType;
        /** Constants.SubscribeMode. */
        public int subscribeMode = Constants.SubscribeMode.AUTO_MODE;
        public int subscribeStreamCount = 1;

        public String mediaServerIdc = "";
        public String mediaServerIp;
        public String sdkTag = "";

        public String liveTransferUrl = "";
        public Constants.RtcLiveTransferMode liveTransferMode;
        public String liveTransferMixTemplate = "";
        public boolean liveTransferMix;
        public String extraLiveTransferUrl = "";
        public Constants.RtcLiveTransferMode extraLiveTransferMode;
        public String extraLiveTransferMixTemplate = "";
        public boolean extraLiveTransferMix;
        public String windowIdInBypass = "";
        /** The publisher's streams as the SDP helper parsed its offer (SignalChannelModel.parseStreamInfo). */
        public String streamConfig;
    }

    /** The room as the data-channel signalling sees it. */
    public static class RoomInfo {
        public long roomId;
        public long userId;
        public String nickname = "";
        /** 1: the server subscribes (auto), 3: meeting (no audio subscribed); others: the client subscribes. */
        public int mode;
        public boolean autoSubscribe = true;
        public boolean subscribeAudio = true;
        public boolean subscribeVideo = true;
        public int maxSubscribeCount = 1;
        /** Above 0: every data-channel message starts with a 2-byte header. */
        public int headerVersion;
    }

    /** The local offers as parsed by the SDP helper, their header extensions and the server's participants. */
    public static class ChannelState {
        public String publisherInfo;
        public String subscriberInfo;
        public SignalChannelModel.ParticipantInfo publisherParticipant;
        public SignalChannelModel.ParticipantInfo subscriberParticipant;
        public final ArrayList<HeaderExtension> audioExtensions = new ArrayList<>();
        public final ArrayList<HeaderExtension> videoExtensions = new ArrayList<>();
    }

    /** An RTP header extension of the local offer. */
    public static class HeaderExtension {
        public int id;
        public String uri;
    }

    /** The encryptMode the join request names for an encryptType. */
    public static String getEncryptMode(int encryptType) {
        if (encryptType == 0) {
            return "dtls";
        } else if (encryptType == 1) {
            return "sdes";
        }
        return "none";
    }
}
