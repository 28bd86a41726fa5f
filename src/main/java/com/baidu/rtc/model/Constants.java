/*
 * Collects the integer codes, lint-checked int sets, enums and plain data holders for room
 * connection state, errors and warnings, stream and media events, and the configuration and frame
 * objects passed to and from the room API. The plain constants are grouped by numeric range, so a
 * code's family can be told from its value: connection states 1 to 4, errors 500 to 513, warnings
 * 600 to 604 plus 700, signalling failures 403 and 410, publish and subscribe failures 449 to 461,
 * and slow-link levels 2100 to 2109. Each @IntDef annotation has SOURCE retention, so it guides
 * lint only and the values stay plain ints at runtime. The holder classes expose public mutable
 * fields with few defaults, and callers fill them directly.
 */
package com.baidu.rtc.model;

import android.content.Context;
import android.opengl.EGLContext;

import androidx.annotation.IntDef;

import com.baidu.rtc.RTCAudioSamples;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * BaiduRtcRoom 使用的常量与数据结构
 */
public class Constants {
    /**
     * 信号连接状态
     */
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    /**
     * The four states run consecutively from 1, so 0 is not a valid connection state value.
     */
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_RECONNECTING = 4;

    /**
     * 信号连接状态变化原因
     */
    // Ack超时
    public static final int CONNECTION_CHANGED_ACK_TIMEOUT = 0;
    // ICE断开
    public static final int CONNECTION_CHANGED_ICE_BREAK = 1;
    // ICE失败
    public static final int CONNECTION_CHANGED_ICE_FAIL = 2;
    // 信道异常
    public static final int CONNECTION_CHANGED_CHANNEL_BREAK = 3;
    // 网络变化
    public static final int CONNECTION_CHANGED_BY_NETWORK = 4;
    // 用户已存在
    public static final int CONNECTION_CHANGED_BY_USER_ALREADY_EXIST = 5;
    // 用户挂断
    public static final int CONNECTION_CHANGED_BY_HANGUP = 6;
    // 房间已经被解散
    public static final int CONNECTION_CHANGED_ROOM_DISBAND = 7;
    // 用户被踢下线
    public static final int CONNECTION_CHANGED_USER_KICKED = 8;


    /**
     * RToMError
     */
    // 认证参数错误
    public static final int ERR_LOGIN_ROOM_PARAMS = 500;
    // 网络信道IO异常
    public static final int ERR_CHANNEL_IO_EXCEPTION = 501;
    // 网络信道被断开连接
    public static final int ERR_CHANNEL_DISCARD_BY_REMOTE = 502;
    // 获取音频设备错误
    public static final int ERR_AUDIO_DEVICE_RECORD = 503;
    // 不合法的参数
    public static final int ERR_INVALID_PARAMS = 504;
    // 设置外推流的surface不合法
    public static final int ERR_SET_EXTERNAL_SURFACE = 505;
    // 重连次数超过上限
    public static final int ERR_RECONNECT_OVER_MAX_COUNT = 506;
    // 内部错误
    public static final int ERR_INTERNAL = 507;
    // 懒加载so文件失败
    public static final int ERR_SO_LATER_DOWNLOADING_FAIL = 508;
    // 媒体SDP失败
    public static final int ERR_MEDIA_SESSION_DESCRIPTION = 509;
    // 发布视频失败
    public static final int ERR_PUBLISH_VIDEO_FAILED = 510;
    // 发布音频失败
    public static final int ERR_PUBLISH_AUDIO_FAILED = 511;
    // 未获取摄像头权限
    public static final int ERR_CAMERA_NOT_AUTHORIZED = 512;
    // 未获取麦克风权限
    public static final int ERR_MIC_NOT_AUTHORIZED = 513;


    /**
     * RToMWarning
     */
    // 订阅远端媒体流失败
    public static final int WARNING_SUBSCRIBE_FAILED = 600;
    // 发布视频失败
    public static final int WARNING_PUBLISH_VIDEO_FAILED = 601;
    // 发布音频失败
    public static final int WARNING_PUBLISH_AUDIO_FAILED = 602;
    // 重复订阅
    public static final int WARNING_REPEAT_SUBSCRIBE = 603;
    // 取消订阅失败
    public static final int WARNING_UNSUBSCRIBE_FAILED = 604;

    /**
     * This code sits in its own 700 range rather than continuing the 600 to 604 sequence, so a
     * range check on warnings has to include it separately.
     */
    public static final int WARNING_MEDIA_CLOSED = 700;

    /**
     * RTMP推流状态
     */
    // 成功
    public static final int LIVE_RTMP_PUBLISHER_STATE_SUCCESS = 1;
    // 失败
    public static final int LIVE_RTMP_PUBLISHER_STATE_FAIL = 2;
    // 打断
    public static final int LIVE_RTMP_PUBLISHER_STATE_INTERRUPTED = 3;

    /**
     * 屏幕分享推流状态
     */
    // 创建失败
    public static final int SCREEN_SHARE_CREATE_FAIL_STATE = -1;
    // 设置失败
    public static final int SCREEN_SHARE_SET_FAIL_STATE = -2;
    // 开始
    public static final int SCREEN_SHARE_START_STATE = 1;
    // 结束
    public static final int SCREEN_SHARE_STOP_STATE = 2;
    // 暂停
    public static final int SCREEN_SHARE_SUSPEND_STATE = 3;

    /**
     * ON_STREAM_CHANGE
     * 流通知：有流上下线
     */
    // 流上线
    public static final int ON_STREAM_CHANGE_COMING = 1;
    // 流下线
    public static final int ON_STREAM_CHANGE_LAVING = 2;

    /**
     * 网络下行通知
     */
    @IntDef({NetWorkDownState.DEMOTE_NONE, NetWorkDownState.DEMOTE_AUDIO, NetWorkDownState.DEMOTE_SRC_VIDEO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface NetWorkDownState {
        // 未降级
        int DEMOTE_NONE = 0;
        // 音频降级
        int DEMOTE_AUDIO = 1;
        // 视频降级
        int DEMOTE_SRC_VIDEO = 2;
    }

    /**
     * 本地媒体流发送状态
     */
    // 发送正常
    public static final int SEND_MEDIA_OK_STATE = 1;
    // 发送失败
    public static final int SEND_MEDIA_FAIL_STATE = 2;
    // 发送暂停
    public static final int SEND_MEDIA_SUSPEND_STATE = 3;

    /**
     * 媒体转发状态
     */
    public static final int START_MEDIA_RELAY_SUCCESS = 1;
    /**
     * Start and stop outcomes share one sequence: 1 and 2 report a start, 3 and 4 report a stop. A
     * single int therefore carries both the operation and its result.
     */
    public static final int START_MEDIA_RELAY_FAIL = 2;
    public static final int STOP_MEDIA_RELAY_SUCCESS = 3;
    public static final int STOP_MEDIA_RELAY_FAIL = 4;

    /**
     * ERROR CODE
     */
    public static final int NO_ERROR = 0;
    /**
     * RoomInfo
     */
    public static class RoomInfo {
        public String roomID;
        public String mediaServerURL;

        /**
         * Both fields start as empty strings rather than null, so string methods can be called on
         * a fresh instance without a null check.
         */
        public RoomInfo() {
            mediaServerURL = "";
            roomID = "";
        }
    }

    /**
     * Level N is 2100 plus N, so LEVEL0 is 2100 and LEVEL9 is 2109. Subtracting 2100 from a code
     * gives the level back.
     */
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL0 = 2100;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL1 = 2101;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL2 = 2102;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL3 = 2103;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL4 = 2104;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL5 = 2105;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL6 = 2106;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL7 = 2107;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL8 = 2108;
    public static final int RTC_STATE_STREAM_SLOW_LINK_LEVEL9 = 2109;

    /**
     * FailedCode
     */
    public static final int RTC_ROOM_SERVER_SIGNAL_ERROR = 403;
    public static final int RTC_ROOM_USERID_ALREADY_EXIST_ERROR = 410;


    /**
     * 发布订阅流错误
     */
    public static final int RTC_ROOM_EVENTS_EXCEED_SUBSCRIBERS_LIMIT_ERROR = 449;
    /**
     * These codes run without gaps from 449 to 461 and cover publisher, subscriber, unsubscribe
     * and unpublish failures in turn.
     */
    public static final int RTC_ROOM_EVENTS_EXCEED_PUBLISHERS_LIMIT_ERROR = 450;
    public static final int RTC_ROOM_EVENTS_PUBLISHER_PARAMS_INCORRECT_ERROR = 451;
    public static final int RTC_ROOM_EVENTS_PUBLISHER_USER_NOT_EXISTS_ERROR = 452;
    public static final int RTC_ROOM_EVENTS_PUBLISHER_REPEAT_PUBLISH_ERROR = 453;
    public static final int RTC_ROOM_EVENTS_SUBSCRIBER_USER_NOT_EXISTS_ERROR = 454;
    public static final int RTC_ROOM_EVENTS_SUBSCRIBER_PARAMS_INCORRECT_ERROR = 455;
    public static final int RTC_ROOM_EVENTS_REPEAT_SUBSCRIBE_ERROR = 456;
    public static final int RTC_ROOM_EVENTS_UNSUBSCRIBE_USER_NOT_EXISTS_ERROR = 457;
    public static final int RTC_ROOM_EVENTS_UNSUBSCRIBE_PARAMS_INCORRECT_ERROR = 458;
    public static final int RTC_ROOM_EVENTS_UNSUBSCRIBE_USER_NOT_SUBSCRIBED_ERROR = 459;
    public static final int RTC_ROOM_EVENTS_SUBSCRIBER_USER_STATE_ERROR = 460;
    public static final int RTC_ROOM_EVENTS_UNPUBLISH_USER_NOT_EXISTS_ERROR = 461;

    /**
     * BaiduRtcRoomMode
     */
    public static enum RoomMode {
        // 标准房间
        BDRTC_ROOM_NORMAL(0),
        // 大房间模式
        BDRTC_ROOM_BIG_ROOM(1);

        private RoomMode(int value) {
        }
    }

    /**
     * No explicit numbers are attached, so any integer form of these modes has to come from
     * ordinal(): room transmission is 0 and anchor transmission is 1. Reordering the constants
     * changes those numbers.
     */
    public static enum RtcLiveTransferMode {

        RTC_LIVE_TRANSFER_MODE_ROOM_TRANSMISSION,
        RTC_LIVE_TRANSFER_MODE_ANCHOR_TRASNSMISSION;
    }

    /**
     * Unlike the neighbouring enums, this one stores its numeric code in a field, so the number
     * does not depend on the order of declaration.
     */
    public static enum ExternalVideoSourceType {
        VIDEO_FRAME(0),// 原始视频帧
        ENCODED_VIDEO_FRAME(1);// 已编码视频帧

        private int value;

        ExternalVideoSourceType(int value) {
            this.value = value;
        }

        /**
         * This is a static accessor that takes the constant as its argument. For example,
         * getValue(ENCODED_VIDEO_FRAME) returns 1, and a null argument throws NullPointerException
         * when the field is read.
         */
        public static int getValue(ExternalVideoSourceType externalVideoSourceType) {
            return externalVideoSourceType.value;
        }
    }

    /**
     * 视频帧格式枚举
     */
    public enum RtcVideoFormat {
        // YUV420 格式
        RTC_VIDEO_FORMAT_YUV420,
        // RGBA
        RTC_VIDEO_FORMAT_RGBA
    }

    /**
     * No explicit values are given. ordinal() runs in declaration order from 0 for Unknown to 7
     * for Detecting, so inserting a constant shifts every later number.
     */
    public static enum RtcNetworkQuality {
        RtcNetworkQualityUnknown,
        RtcNetworkQualityExcellent,
        RtcNetworkQualityGood,
        RtcNetworkQualityPoor,
        RtcNetworkQualityBad,
        RtcNetworkQualityVBad,
        RtcNetworkQualityDown,
        RtcNetworkQualityDetecting
    }

    /**
     * This holder has no constructor and no initialisers. userId, the angles, distance and both
     * volumes start at zero, and the strings start as null until a caller assigns them.
     */
    public static class RtcRoomUserInfo {
        public long userId;
        public String userName;
        public String ssrc;
        public float vertAngle;
        public float horiAngle;
        public float distance;
        public int nearVol;
        public int mixerVol;
        public String attribute;
    }

    /**
     * The fields are initialised to zero and an empty name, so an unfilled entry reads as user 0
     * at volume 0 instead of carrying a null name.
     */
    public static class RtcRoomAudioLevel {
        public long userId = 0;
        public String nicName = "";
        public int volumeLevel = 0;
    }

    public static class LoginOptions {
        //角色类型
        public int roleType;
        public boolean isCompulsive;
        public String tokenStr;

        /**
         * The defaults are the anchor role and isCompulsive true. tokenStr is left null, so a
         * caller that needs a token must assign it after construction.
         */
        public LoginOptions() {
            roleType = RoleType.RoleAnchor;
            isCompulsive = true;
        }
    }

    /**
     * Lint accepts only 1 and 2 here. LoginOptions uses RoleAnchor as its default.
     */
    @IntDef({RoleType.RoleAnchor, RoleType.RoleAudience})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RoleType {
        //主播
        int RoleAnchor = 1;
        //观众
        int RoleAudience = 2;
    }

    public static class BaiduRtcRoomConfig {
        public Context context;
        public String appId;
        public String tokenStr;
        public boolean initialAudioManager;
        /**
         * This can hold a shared context such as the one returned by
         * RtcShareContext.createRootEglContext. The constructor does not set it, so it stays null
         * unless assigned.
         */
        public EGLContext shareContext;
        public boolean isEnableSoLaterLoad;
        public String cpuType;

        /**
         * The constructor takes only context, appId and token, and it turns on
         * initialAudioManager. shareContext and cpuType stay null and isEnableSoLaterLoad stays
         * false until they are set afterwards.
         */
        public BaiduRtcRoomConfig(Context _context, String _appId, String _token) {
            this.context = _context;
            this.appId = _appId;
            this.tokenStr = _token;
            this.initialAudioManager = true;
        }
    }

    public static class VideoDimension {
        public int videoWidth;
        public int videoHeight;
        public int videoRotation;
    }

    /**
     * uid is a BigInteger, so ids wider than a signed long still fit. type uses the same 0, 1 and
     * 2 codes as MediaType.
     */
    public static class RtcStream {
        public BigInteger uid;
        public int type;  //0 null, 1 video, 2 audio
        public String desc;
    }

    /**
     * These are three lint-checked modes numbered 1 to 3. An int of 0 is outside the set.
     */
    @IntDef({SubscribeMode.AUTO_MODE, SubscribeMode.MANUAL_MODE, SubscribeMode.MEETING_MODE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubscribeMode {
        // 自动订阅
        int AUTO_MODE = 1;
        // 手动订阅
        int MANUAL_MODE = 2;
        // 会议模式
        int MEETING_MODE = 3;
    }

    /**
     * These numbers match the type codes noted on RtcStream.type, so a stream's type can be
     * compared directly with these constants.
     */
    @IntDef({MediaType.MEDIA_NULL_TYPE, MediaType.MEDIA_VIDEO_TYPE, MediaType.MEDIA_AUDIO_TYPE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
        // 空回调
        int MEDIA_NULL_TYPE = 0;
        // 视频流回调
        int MEDIA_VIDEO_TYPE = 1;
        // 音频流回调
        int MEDIA_AUDIO_TYPE = 2;
    }

    /**
     * The values start at 1 for the initial state, so a zero int is not one of these states.
     */
    @IntDef({MediaState.INIT_STATE, MediaState.MEDIA_DISCONNECTED_STATE, MediaState.MEDIA_CONNECTED_STATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaState {
        int INIT_STATE = 1;
        int MEDIA_DISCONNECTED_STATE = 2;
        int MEDIA_CONNECTED_STATE = 3;
    }

    /**
     * 信道IO错误
     */
    @IntDef({ChannelIOError.KEEP_ALIVE_TIMEOUT, ChannelIOError.ACK_TIMEOUT,
            ChannelIOError.FAILURE_SOCKET_TIMEOUT, ChannelIOError.FAILURE_NUMBER_FORMAT_EXCEPTION,
            ChannelIOError.FAILURE_NULL_POINTER_EXCEPTION, ChannelIOError.FAILURE_SSL_EXCEPTION,
            ChannelIOError.FAILURE_SOCKET_EXCEPTION, ChannelIOError.FAILURE_NETWORK_ERROR_EXCEPTION,
            ChannelIOError.FAILURE_DNS_RESOLVE_EXCEPTION, ChannelIOError.FAILURE_IO_EXCEPTION,
            ChannelIOError.FAILURE_UNKNOWN_EXCEPTION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChannelIOError {
        // The two timeouts take 1 and 2, while the socket, number-format, null-pointer, SSL,
        // network, DNS, IO and unknown failures take 10 to 18. Because 3 to 9 are unused, a
        // timeout and a failure can be told apart by value alone.
        int KEEP_ALIVE_TIMEOUT = 1;
        int ACK_TIMEOUT = 2;
        int FAILURE_SOCKET_TIMEOUT = 10;
        int FAILURE_NUMBER_FORMAT_EXCEPTION = 11;
        int FAILURE_NULL_POINTER_EXCEPTION = 12;
        int FAILURE_SSL_EXCEPTION = 13;
        int FAILURE_SOCKET_EXCEPTION = 14;
        int FAILURE_NETWORK_ERROR_EXCEPTION = 15;
        int FAILURE_DNS_RESOLVE_EXCEPTION = 16;
        int FAILURE_IO_EXCEPTION = 17;
        int FAILURE_UNKNOWN_EXCEPTION = 18;
    }

    public static class UserList {
        public long[] publishers;
        public long[] listeners;

        /**
         * A length of zero or less gives null instead of an empty array, so readers must
         * null-check each array. For example, UserList(3, 0) yields a zero-filled publishers array
         * of length 3 and sets listeners to null.
         */
        public UserList(int pubLen, int lisLen) {
            if (pubLen > 0) {
                publishers = new long[pubLen];
            } else {
                publishers = null;
            }
            if (lisLen > 0) {
                listeners = new long[lisLen];
            } else {
                listeners = null;
            }
        }
    }

    /**
     * Holds one encoded frame with final fields, so changing any value needs a new instance.
     * buffer keeps the caller's ByteBuffer reference as given and does not copy it.
     */
    public static class RtcEncodedImage {
        public final ByteBuffer buffer;
        public final int encodedWidth;
        public final int encodedHeight;
        public final long captureTimeNs;
        public final FrameType frameType;
        public final int trackId;

        public RtcEncodedImage(ByteBuffer buffer, int encodedWidth, int encodedHeight, long captureTimeNs,
                               FrameType frameType, int trackId) {
            this.buffer = buffer;
            this.encodedWidth = encodedWidth;
            this.encodedHeight = encodedHeight;
            this.captureTimeNs = captureTimeNs;
            this.frameType = frameType;
            this.trackId = trackId;
        }

        public RtcEncodedImage(ByteBuffer buffer, int encodedWidth, int encodedHeight, long captureTimeNs,
                               FrameType frameType) {
            // Delegates to the full constructor with trackId set to -1, so -1 marks an image that
            // was built without a track id.
            this(buffer, encodedWidth, encodedHeight, captureTimeNs, frameType, -1);
        }

        /**
         * Each constant carries a fixed nativeIndex that differs from its ordinal. EmptyFrame has
         * 0 against ordinal 0, VideoFrameKey has 3 against ordinal 1, and VideoFrameDelta has 4
         * against ordinal 2, so the two numbers must not be used interchangeably.
         */
        public enum FrameType {
            EmptyFrame(0),
            VideoFrameKey(3),
            VideoFrameDelta(4);

            private final int nativeIndex;

            private FrameType(int nativeIndex) {
                this.nativeIndex = nativeIndex;
            }
        }
    }

    /**
     * Receives audio at four points: captured input, the mixed signal, playback output, and
     * captured input after processing. Each callback takes one RTCAudioSamples, and an implementer
     * must provide all four methods.
     */
    public interface IAudioFrameObserve {

        void onRecordAudioFrame(RTCAudioSamples rtcRecordAudioSamples);

        void onMixedAudioFrame(RTCAudioSamples rtcMixedAudioSamples);

        void onPlaybackAudioFrame(RTCAudioSamples rtcPlaybackAudioSamples);

        void onRecordProcessedAudioFrame(RTCAudioSamples rtcRecordProcessedAudioSamples);
    }

}
