/*
 * Holds the cloud room session returned by the server: the RTC credentials and uids, the timeouts,
 * the audio format, the publishing stream settings and the upstream switch config. loadFromJSON
 * reads the "data" object of the response it is given, and any field whose key is absent keeps its
 * default. That default is either a companion constant or null. The upstream switch methods and
 * the isAMUUpstream/isRTCUpstream flags read only upstreamConf, which is set from
 * data.custom_configs.upstream_conf.
 */
package com.baidu.digitalhuman.interfaces.model

import com.baidu.digitalhuman.interfaces.net.DHNetResult

import org.json.JSONObject

class DHCloudRoomResult(
    val ak: String? = null,
    val businessToken: String? = null,
    val agentId: String? = null
) : DHNetResult() {

    var token: String? = null
    var roomName: String? = null
    /**
     * Filled from data.heartbeat_intval and set to 0 when that key is absent.
     */
    var heartbeatInterval: Long = 0
    /**
     * Filled from rtc.need_quit, which is 0 when absent.
     */
    var needQuit = 0

    //上行配置
    var upstreamConf: UpstreamConf? = null
    //普通直播当前RTC设置的uid，回音消除、连麦直播类型连麦时，放流UID。
    var currentRtcUid: Long? = null
    //RTC的appId
    var rtcAppId: String? = null
    //应用到实际直播中，这个是直播主播的uid
    var remoteUid: Long? = null
    // 连麦用户加入房间或者退出房间、主播的状态变更（上下线）等通知进入房间的超时时间(秒)
    var timeoutJoinRoom = TIMEOUT_JOIN
    //数字人触发离开房间后等待多久若未有人重新加入则业务离开房间的超时时间(秒)
    var timeoutRemoteLeave = TIMEOUT_DH_LEAVE
    //数字人后端当前网络异常时等待多久未重新连接则业务离开房间的超时时间(秒)
    var timeoutCurrentNetError = TIMEOUT_NET_DC
    //从进入房间到上报时长的时间间隔(秒)
    var timeoutDurationReport = TIMEOUT_DURATION_REPORT
    //RTC视频聊天ChannelUid
    var currentVideoCallRtcUid: Long? = null
    //RTC视频聊天channelToken
    var currentVideoCallRtcToken: String? = null
    //声道数
    var audioPCMChannels: Int? = null
    //采样率
    var audioPCMSample: Int? = null
    //数字人结束播报 等待用户回答超时
    var timeoutQuestionFinish: Int = -1
    //数字人回答时间间隔
    var intervalReplyTime: Int = -1
    //推流超时
    var timeoutPublish = TIMEOUT_PUBLISH
    //以下是推流配置参数的参数对象
    //视频宽度
    var localVideoWidth = LOCAL_VIDEO_WIDTH
    //视频高度
    var localVideoHeight = LOCAL_VIDEO_HEIGHT
    //视频帧率
    var localVideoFps = LOCAL_VIDEO_FPS
    //视频GOP
    var localVideoGopFpsSize = LOCAL_VIDEO_GOP_FPS_SIZE
    //最小码率
    var localVideoMinBitrate = LOCAL_VIDEO_MIN_BITRATE
    //最大码率
    var localVideoMaxBitrate = LOCAL_VIDEO_MAX_BITRATE
    //音频采样率
    var localAudioFrequency = LOCAL_AUDIO_FREQUENCY

    /**
     * These constants are the starting values of the fields and also the fallbacks used in
     * loadFromJSON when a key is missing.
     */
    companion object {
        private const val TIMEOUT_JOIN = 5
        private const val TIMEOUT_DH_LEAVE = 10
        private const val TIMEOUT_NET_DC = 10
        private const val TIMEOUT_DURATION_REPORT = 60
        private const val TIMEOUT_PUBLISH = 5
        //视频宽度
        private const val LOCAL_VIDEO_WIDTH = 720
        //视频高度
        private const val LOCAL_VIDEO_HEIGHT = 1280
        //视频帧率
        private const val LOCAL_VIDEO_FPS = 15
        //最小码率
        private const val LOCAL_VIDEO_MIN_BITRATE = 1000
        //最大码率
        private const val LOCAL_VIDEO_MAX_BITRATE = 1200
        //音频采样率
        private const val LOCAL_AUDIO_FREQUENCY = 16000
        //视频GOP
        private const val LOCAL_VIDEO_GOP_FPS_SIZE= 30
        //数字人回答时间间隔
        private const val INTERVAL_REPLY_TIME_DEFAULT = 200
    }

    data class UpstreamConf(
        val enable : Boolean = false,
        val type: UpstreamType? = null,
        val audioEnable: Boolean = false,
        val videoEnable: Boolean = false
    )

    enum class UpstreamType {
        AMU,
        RTC
    }

    /**
     * This is false when upstreamConf is null or its type string matched neither known value.
     */
    val isAMUUpstream: Boolean
        get() = upstreamConf?.type == UpstreamType.AMU
    val isRTCUpstream: Boolean
        get() = upstreamConf?.type == UpstreamType.RTC

    override fun loadFromJSON(jsonObject: JSONObject) {
        super.loadFromJSON(jsonObject)
        // Without a "data" object nothing below runs, so every field keeps its constructor-time
        // default and upstreamConf stays null.
        val data = jsonObject.optJSONObject("data") ?: return

        roomName = data.optString("room_name")
        heartbeatInterval = data.optLong("heartbeat_intval")
        timeoutDurationReport =
            data.optInt("duration_report", TIMEOUT_DURATION_REPORT)

        data.optJSONObject("rtc")?.let { rtc ->
            rtcAppId = rtc.optString("app_id")
            // When the rtc object exists but a uid key is missing, optLong yields 0 rather than
            // null, and the same holds for chat_uid and anchor_uid.
            currentRtcUid = rtc.optLong("uid")
            token = rtc.optString("token")
            needQuit = rtc.optInt("need_quit")
            currentVideoCallRtcUid = rtc.optLong("chat_uid")
            currentVideoCallRtcToken = rtc.optString("chat_token")
            remoteUid = rtc.optLong("anchor_uid")
            timeoutJoinRoom = rtc.optInt("timeout_join", TIMEOUT_JOIN)
            timeoutRemoteLeave = rtc.optInt("timeout_dh_leave", TIMEOUT_DH_LEAVE)
            timeoutCurrentNetError = rtc.optInt("timeout_net_dc", TIMEOUT_NET_DC)
            // -1 marks that the server sent no value.
            timeoutQuestionFinish = rtc.optInt("timeout_q_finish", -1)
            timeoutPublish = rtc.optInt("timeout_streaming", TIMEOUT_PUBLISH)
            // The 200 default applies only when an rtc object is present; without one,
            // intervalReplyTime stays -1.
            intervalReplyTime = rtc.optInt("interval_reply_time", INTERVAL_REPLY_TIME_DEFAULT)
            // The has() checks keep these fields null when the key is absent, so "not sent" stays
            // distinct from an explicit 0.
            if (rtc.has("audio_sampling_rate")) {
                audioPCMSample = rtc.optInt("audio_sampling_rate", 0)
            }
            if (rtc.has("audio_channel_count")) {
                audioPCMChannels = rtc.optInt("audio_channel_count", 0)
            }

            // Each stream setting falls back to its own default, so a partial streaming_config
            // such as {"fps":20} changes only the fps.
            rtc.optJSONObject("streaming_config")?.let {
                localVideoWidth = it.optInt("width", LOCAL_VIDEO_WIDTH)
                localVideoHeight = it.optInt("height", LOCAL_VIDEO_HEIGHT)
                localVideoFps = it.optInt("fps", LOCAL_VIDEO_FPS)
                localVideoGopFpsSize = it.optInt("gop_fps_size", LOCAL_VIDEO_GOP_FPS_SIZE)
                localVideoMinBitrate = it.optInt("min_kbps", LOCAL_VIDEO_MIN_BITRATE)
                localVideoMaxBitrate = it.optInt("max_kbps", LOCAL_VIDEO_MAX_BITRATE)
                localAudioFrequency = it.optInt("audio_frequency", LOCAL_AUDIO_FREQUENCY)
            }
        }

        // Returning here leaves upstreamConf null, which makes every upward switch and both
        // upstream flags false.
        val customConfigs = data.optJSONObject("custom_configs") ?: return
        customConfigs.optJSONObject("upstream_conf")?.let {
            // The match is case-sensitive, so "AMU" or any other string gives a null type.
            val type = when (it.optString("type")) {
                "amu" -> UpstreamType.AMU
                "rtc" -> UpstreamType.RTC
                else -> null
            }
            // Each flag is true only for the integer 1. For example, enable=1, audio_enable=1,
            // video_enable=0 makes upwardAudioSwitch true, upwardVideoSwitch false and
            // upwardSwitch true.
            upstreamConf = UpstreamConf(
                enable = it.optInt("enable", 0) == 1,
                type = type,
                audioEnable = it.optInt("audio_enable", 0) == 1,
                videoEnable = it.optInt("video_enable", 0) == 1
            )
        }
    }

    fun upwardAudioSwitch(): Boolean {
        return upstreamConf?.enable == true && upstreamConf?.audioEnable == true
    }

    /**
     * Both component switches also require the master enable flag, so enable=0 turns this off
     * whatever the audio and video flags are.
     */
    fun upwardSwitch(): Boolean {
        return upwardVideoSwitch() || upwardAudioSwitch()
    }

    fun upwardVideoSwitch(): Boolean {
        return upstreamConf?.enable == true && upstreamConf?.videoEnable == true
    }
}
