/*
 * Collects timing, identity and error state for one RTC room, and turns it into JSON log reports,
 * event-handler callbacks and reconnect decisions. Callers set the milestone timestamps.
 * resetTimestamps clears them, and reportStepTimes converts them into offsets from startTimeMs.
 * setRoom and setLocalUserId supply the room id and user ids that the report builders and
 * reportEngineStats read. While roomId is 0, some reports leave it out and reportRoomEvent drops
 * the event. The error paths record errorType, which shouldReconnect weighs together with
 * destroyed and logoutSource.
 */
package com.baidu.rtc.model.data;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.IntRange;

import com.baidu.rtc.nps.plugin.callback.IRtcEventHandler;
import com.baidu.rtc.nps.plugin.data.RtcParameterSettings;
import com.baidu.rtc.base.util.CommonUtils;
import com.baidu.rtc.base.util.ContextHolder;
import com.baidu.rtc.config.Constraints;
import com.baidu.rtc.logreport.HUDStatistics;
import com.baidu.rtc.logreport.LogContext;
import com.baidu.rtc.logreport.LogManager;
import com.baidu.rtc.logreport.ReportSink;
import com.baidu.rtc.logreport.RtcLogReport;
import com.baidu.rtc.model.Constants;
import com.baidu.rtc.model.SignalChannelModel;
import com.baidu.rtc.ndk.NdkQTransport;
import com.quavito.Logging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public instance fields that callers read and write directly. None of the
 * methods synchronize. Only the static helpers work without an instance.
 */
public class SDKStatistics {

    private static final String TAG = "brtc_Statistics";
    /**
     * Sentinel for "not set": pendingErrorCode starts at it, and buildAudioLevels skips any
     * session whose status equals it.
     */
    public static final int UNSET_VALUE = -1;

    public static final int REPORT_DELAY_MS = 5000;
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final int MAX_RETRY_COUNT = 50;

    public boolean reportEnabled = true;

    /**
     * Milestone times in epoch milliseconds. A value of 0 means the milestone has not been reached
     * since the last resetTimestamps. reportStepTimes turns them into offsets from startTimeMs.
     */
    public long startTimeMs = 0;     // 开始时间
    public long sdkReadyMs = 0;
    public long setupDoneMs = 0;
    public long roomEnteredMs = 0;
    public long userJoinedMs = 0;
    public long websocketOpenedMs = 0;
    public long websocketReadyMs = 0;
    public long subscribeMs = 0;       // 订阅成功时间
    public long remoteDescMs = 0;      // 远端SDP设置成功时间
    public long localDescMs = 0;       // 本地SDP设置完成时间
    public long loginSuccessMs = 0;    // 登陆成功时间
    public long joinStartMs = 0;
    /** What the server answered to the publisher's and the subscriber's join, for the login report. */
    public String publisherJoinInfo = "";
    public String subscriberJoinInfo = "";
    public int frameCount = 0;

    public int connectCount = 0;

    /**
     * Starts as UN_KNOW. shouldReconnect refuses only when it is USER_INVOKE.
     */
    public int logoutSource = LogoutSource.UN_KNOW;
    /**
     * reportEngineStats compares both ids by their long value: it skips the local user and reports
     * the primary user on its own.
     */
    public BigInteger primaryUserId = BigInteger.ZERO;
    public BigInteger localUserId = BigInteger.ZERO;

    /**
     * Written by notifyError and reportErrorLog and read by shouldReconnect, where the values 7
     * and 8 stop reconnection.
     */
    public int errorType = 0;
    public int pendingErrorCode = UNSET_VALUE;
    public boolean reconnecting = false;
    public int reconnectAttempts = 0;
    public ReportSink reportSink;
    public int errorCount = 0;

    /**
     * Allowed range is 0 to 2, the same values as STATE_IDLE_CODE, STATE_ACTIVE_CODE and
     * STATE_CLOSED_CODE.
     */
    @IntRange(from = 0, to = 2)
    public @interface STATE_VIDEO_CAPTURER {
    }

    /**
     * Source-only annotation used as a namespace of int constants. At run time they are plain
     * ints, so logoutSource can hold any int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogoutSource {
        int UN_KNOW = 10;
        int RECONNECT = 0;
        int USER_INVOKE = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ReconnectState {
        int IDLE = 0;
        int PREPARE = 1;
        int START = 2;
        int PENDING = 3;
    }

    /**
     * Two separate limiter instances built with the same arguments, so events and statistics do
     * not share limiter state.
     */
    public SignalChannelModel.RateLimiter eventLimiter = new SignalChannelModel.RateLimiter(30, 10);
    public SignalChannelModel.RateLimiter statsLimiter = new SignalChannelModel.RateLimiter(30, 10);
    public static final int LONG_TIMEOUT_MS = 60 * 1000;
    public static final int SHORT_TIMEOUT_MS = 5 * 1000;
    public static final int RETRY_DELAY_MS = 2000;


    // Maps a value onto one of the range codes 2100..2109.
    public static int getRangeCode(int value) {
        // Returns the code of the first bucket whose upper bound exceeds value. The bounds are 10,
        // 15, 25, 40, 60, 90, 120, 180 and 250, each exclusive. For example, 30 fails the checks
        // for 10, 15 and 25 and gives 2103. Any value of 250 or more gives 2109, and any negative
        // value gives 2100.
        if (value < 10) {
            return 2100;
        }
        if (value < 15) {
            return 2101;
        }
        if (value < 25) {
            return 2102;
        }
        if (value < 40) {
            return 2103;
        }
        if (value < 60) {
            return 2104;
        }
        if (value < 90) {
            return 2105;
        }
        if (value < 120) {
            return 2106;
        }
        if (value < 180) {
            return 2107;
        }
        if (value < 250) {
            return 2108;
        }
        return 2109;
    }

    /**
     * Sends a login event as an SLI entry with feedId 0. Does nothing once destroyed is set.
     */
    public void reportLoginEvent(String event, SChannelData.ChannelConfig entity, BaiduRtcRoomImp rtcRoom) {
        if (destroyed) {
            return;
        }
        JSONObject report = new JSONObject();
        try {
            JSONObject message = new JSONObject();
            JSONObject sliEntry = new JSONObject();
            sliEntry.put("feedId", 0);
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("type", event);
            sliEntry.put("loginEvent", deviceInfo);
            message.put("sli", sliEntry);

            report.put("env", rtcRoom.env);
            report.put("appId", entity.appId);

            // Only a positive roomId is included here, whereas reportDeviceInfo and
            // reportFirstFrameDelay include any nonzero one.
            if (roomId > 0) {
                report.put("roomId", roomId);
            }
            report.put("timestamp", System.currentTimeMillis());
            report.put("userId", entity.userId);
            report.put("message", message);
            report.put("version", "v1");
        } catch (JSONException e) {
            // If a put throws, the report sent below holds whatever fields were added before the
            // exception.
            Logging.e(TAG, "Caught error on reportDeviceInfo: " + e);
        }
        RtcLogReport.getInstance().report(report.toString(), 3);
    }

    /**
     * Skips the local user and reports the primary user alone with the first argument true. Every
     * other user goes into one list, sent last with false; that final call happens even when the
     * list is empty.
     */
    public void reportEngineStats(ConcurrentHashMap<BigInteger, HUDStatistics> gHUDStatistics, IRtcEventHandler callback) {

        List<HUDStatistics> statsList = new ArrayList<>();
        for (Map.Entry<BigInteger, HUDStatistics> entry : gHUDStatistics.entrySet()) {
            if (!gHUDStatistics.containsKey(entry.getKey()) || entry.getKey().longValue() == localUserId.longValue()) {
                continue;
            }
            if (entry.getKey().longValue() == primaryUserId.longValue()) {// 主要的参会者
                callback.onEngineStatisticsInfo(true, Arrays.asList(entry.getValue()));
            } else {
                statsList.add(entry.getValue());
            }
        }

        callback.onEngineStatisticsInfo(false, statsList);
    }

    public void reportStepTimes(HUDStatistics localStat, IRtcEventHandler callback) {
        if (localStat != null) {
            // Each step is written as its milestone minus startTimeMs. With startTimeMs 1000 and
            // sdkReadyMs 1300, the SDK step gets 300. A milestone still at 0 gives the negative of
            // startTimeMs. Nothing is sent when localStat is null.
            localStat.setDeltaStateMs(HUDStatistics.RtcRenderStep.RTC_RENDER_STEP_SDK.ordinal(), 0, sdkReadyMs - startTimeMs);
            localStat.setDeltaStateMs(HUDStatistics.RtcRenderStep.RTC_RENDER_STEP_SETUPD.ordinal(), 0, setupDoneMs - startTimeMs);
            localStat.setDeltaStateMs(HUDStatistics.RtcRenderStep.RTC_RENDER_STEP_WEBSOCKET_OPENED.ordinal(), 0, websocketOpenedMs - startTimeMs);
            localStat.setDeltaStateMs(HUDStatistics.RtcRenderStep.RTC_RENDER_STEP_USER_JOINED.ordinal(), 0, userJoinedMs - startTimeMs);
            localStat.setDeltaStateMs(HUDStatistics.RtcRenderStep.RTC_RENDER_STEP_SUBSCRIBE.ordinal(), 0, subscribeMs - startTimeMs);
            localStat.setDeltaStateMs(HUDStatistics.RtcRenderStep.RTC_RENDER_STEP_SET_REMOTE_DESCRIPTION.ordinal(), 0, remoteDescMs - startTimeMs);
            localStat.setDeltaStateMs(HUDStatistics.RtcRenderStep.RTC_RENDER_STEP_SET_LOCAL_DESCRIPTION.ordinal(), 0, localDescMs - startTimeMs);
            // The final step uses the current time, so it measures how long the session has run
            // when the report is made.
            localStat.setDeltaStateMs(HUDStatistics.RtcRenderStep.RTC_RENDER_STEP_RWEBRTCUP.ordinal(), 0, System.currentTimeMillis() - startTimeMs);
            callback.onEngineStatisticsInfo(true, Arrays.asList(localStat));
        }
    }

    /**
     * Starts a new timing run: every milestone goes back to 0 and joinStartMs takes the same value
     * as startTimeMs, so later deltas are measured from this call.
     */
    public void resetTimestamps() {
        startTimeMs = System.currentTimeMillis();
        sdkReadyMs = 0;
        setupDoneMs = 0;
        roomEnteredMs = 0;
        userJoinedMs = 0;
        websocketOpenedMs = 0;
        websocketReadyMs = 0;
        subscribeMs = 0;
        remoteDescMs = 0;
        localDescMs = 0;
        loginSuccessMs = 0;
        joinStartMs = startTimeMs;
    }

    /**
     * Stores the ids the reports use and forwards the primary user id to LogContext and LogManager
     * so their logs carry it. longValue keeps only the low 64 bits of the BigInteger.
     */
    public void setRoom(BigInteger primaryUserId, long roomId) {
        this.primaryUserId = primaryUserId;
        this.roomId = roomId;
        LogContext.setUserId(primaryUserId.longValue());
        LogManager.getInstance().setUserId(primaryUserId.longValue());
    }

    public void setLocalUserId(BigInteger userId) {
        localUserId = userId;
        LogContext.setLocalUserId(userId.longValue());
    }


    /**
     * Returns without sending when entity or localStat is null. Unlike the SLI reports, it does
     * not check destroyed. It stamps the report with startTimeMs rather than the current time, and
     * adds clientIp and serverIp only when localStat has non-empty values.
     */
    public void reportDeviceInfo(SChannelData.ChannelConfig entity, HUDStatistics localStat, BaiduRtcRoomImp baiduRtcRoom) {
        if (entity == null || localStat == null) {
            return;
        }
        JSONObject report = new JSONObject();
        try {
            // report deviceinfo
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("sdkVersion", Constraints.sdkVersion());
            deviceInfo.put("networkType", RtcLogReport.getNetworkType(ContextHolder.getInstance().getContext()));
            deviceInfo.put("device", RtcLogReport.getDeviceModel());
            deviceInfo.put("soc", CommonUtils.getBoardPlatform());
            deviceInfo.put("osVer", Build.VERSION.RELEASE);
            if (!TextUtils.isEmpty(localStat.mClientIp)) {
                deviceInfo.put("clientIp", localStat.mClientIp);
            }
            if (!TextUtils.isEmpty(localStat.mRemoteIp)) {
                deviceInfo.put("serverIp", localStat.mRemoteIp);
            }
            JSONObject message = new JSONObject();
            message.put("deviceInfo", deviceInfo);

            report.put("env", baiduRtcRoom.env);
            report.put("appId", entity.appId);
            if (roomId != 0) {
                report.put("roomId", roomId);
            }
            report.put("timestamp", startTimeMs);
            report.put("userId", entity.userId);
            report.put("message", message);


        } catch (JSONException e) {
            Logging.e(TAG, "Caught error on reportDeviceInfo: " + e);
        }
        RtcLogReport.getInstance().report(report.toString(), 0);
    }

    /**
     * errorType is set first in every case. For error 500, codes 400, 401 and 403 replace the text
     * shown to the callback with a fixed description, while the bundle still carries the original
     * msg; other codes pass msg unchanged. Any other error is forwarded with msg and no bundle.
     */
    public void notifyError(int error, int code, String msg, IRtcEventHandler callback) {
        errorType = error;
        if (error == 500) {
            String description = msg;
            if (code == 400) {
                description = "invalid params!";
            } else if (code == 401) {
                description = "invalid token!";
            } else if (code == 403) {
                description = "APP maybe no money!";
            }
            callback.onError(error, description, buildErrorBundle(code, msg));
        } else {
            callback.onError(error, msg, null);
        }
    }

    /**
     * Sends the first-frame delay of one feed. When rtcRoom.reportFirstFrame is on and duration
     * exceeds 3000 ms, it also raises BAD_FIRST_FRAME_TIME for the local user and this feed. A
     * duration of 3500 triggers both; 3000 triggers only the SLI report.
     */
    public void reportFirstFrameDelay(long feedId, long duration, SChannelData.ChannelConfig entity, BaiduRtcRoomImp rtcRoom) {
        if (destroyed) {
            return;
        }
        JSONObject report = new JSONObject();
        try {
            JSONObject message = new JSONObject();
            JSONObject sliEntry = new JSONObject();
            sliEntry.put("feedId", feedId);
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("duration", duration);
            sliEntry.put("ffDelay", deviceInfo);
            message.put("sli", sliEntry);

            report.put("env", rtcRoom.env);
            report.put("appId", entity.appId);

            if (roomId != 0) {
                report.put("roomId", roomId);
            }
            report.put("timestamp", System.currentTimeMillis());
            report.put("userId", entity.userId);
            report.put("version", "v1");
            report.put("message", message);
        } catch (JSONException e) {
            Logging.e(TAG, "Caught error on reportDeviceInfo: " + e);
        }
        RtcLogReport.getInstance().report(report.toString(), 3);
        if (rtcRoom.reportFirstFrame) {
            if (duration > 3000) {
                LogManager.getInstance().report(LogManager.LogErrorType.BAD_FIRST_FRAME_TIME,
                        duration, localUserId, BigInteger.valueOf(feedId));
            }
        }
    }

    public void reportRoomEvent(String userJoin, SChannelData.ChannelConfig entity, BaiduRtcRoomImp rtcRoom) {
        // Runs only when the room enables enter stats or room events and the instance is not
        // destroyed.
        if (!(rtcRoom.reportEnterStats || rtcRoom.reportRoomEvent) || destroyed) {
            return;
        }
        // Without a roomId the event is logged and dropped, so every report sent here carries
        // roomId.
        if (roomId == 0) {
            Logging.d(TAG, "reportRoomEventInfo drop, event:" + userJoin);
            return;
        }
        JSONObject report = new JSONObject();
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("userName", entity.displayName);
            deviceInfo.put("eventDescription", userJoin);

            JSONObject message = new JSONObject();
            message.put("roomEvent", deviceInfo);

            report.put("env", rtcRoom.env);
            report.put("appId", entity.appId);
            report.put("roomId", roomId);
            report.put("timestamp", System.currentTimeMillis());
            report.put("userId", entity.userId);
            report.put("message", message);
        } catch (JSONException e) {
            Logging.e(TAG, "Caught error on reportRoomEventInfo: " + e);
        }
        RtcLogReport.getInstance().report(report.toString(), 1);
    }


    /**
     * The callback receives the milliseconds from setupDoneMs to now, cast to int. loginSuccessMs
     * is stored after the callback returns, so a handler reading it during the call still sees the
     * previous value.
     */
    public void notifyLoginSuccess(long appId, long config, IRtcEventHandler callback) {
        long loginSuccess = System.currentTimeMillis();
        callback.onLoginSuccess(appId, config, (int) (loginSuccess - setupDoneMs));

        loginSuccessMs = loginSuccess;
    }

    public void reportErrorLog(int error, int code, String msg, IRtcEventHandler callback) {
        // callback may be null; errorType and the log are still updated below. The bundle adds
        // room_id to code and msg.
        if (callback != null) {
            Bundle extra = buildErrorBundle(code, msg);
            extra.putLong("room_id", roomId);
            callback.onError(error, msg, extra);
        }
        // 502 with code 3001 means the room was disbanded (7), with 3000 the user was kicked (8)
        if (error == 502) {
            if (code == 3001) {
                errorType = 7;
            } else if (code == 3000) {
                errorType = 8;
            } else {
                errorType = error;
            }
        } else {
            // An error value of 7 or 8 passed in directly also lands here and stops reconnection
            // in shouldReconnect.
            errorType = error;
        }
        Logging.e("brtc_BaiduRtcRoomImp",
                "onError type:" + error + ",code:" + code + ", msg:" + msg + ",lastError:" + errorType);
    }

    /**
     * Shared by notifyError and reportErrorLog; the keys are code and msg.
     */
    public static Bundle buildErrorBundle(int code, String msg) {
        Bundle extra = new Bundle();
        extra.putInt("code", code);
        extra.putString("msg", msg);
        return extra;
    }

    public static boolean validateParams(SChannelData.ChannelConfig entity, RtcParameterSettings params, IRtcEventHandler callback) {
        // A null callback throws, since there is nowhere to report the error. After that, checks
        // run in a fixed order, and the first failure is reported as error 500 with a null bundle
        // and returns false.
        if (callback == null) {
            throw new RuntimeException("rtcEventHandler is NULL.  setBaiduRtcEventHandler() !");
        }
        if (entity.userId == 0) {
            callback.onError(500, "Param Error userId cann't be zero", null);
            return false;
        }
        if (TextUtils.isEmpty(entity.appId)) {
            callback.onError(500, "Param appid is empty", null);
            return false;
        }
        if (TextUtils.isEmpty(entity.token)) {
            callback.onError(500, "Param token is empty", null);
            return false;
        }
        if (TextUtils.isEmpty(entity.roomName)) {
            callback.onError(500, "Param roomName is empty", null);
            return false;
        }

        // QUIC mode is accepted only when NdkQTransport reports the module enabled.
        if (params.signalChannelMode == RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_QUIC
                && !NdkQTransport.isEnable()) {
            callback.onError(500,
                    "RTC_SIGNAL_CHANNEL_MODE_QUIC, but sdk not quic module! ", null);
            return false;
        }
        // UDP mode is accepted only together with enablePruneSignal; the message calls this mode
        // KCP.
        if (params.signalChannelMode == RtcParameterSettings.RtcSignalChannelMode.RTC_SIGNAL_CHANNEL_MODE_UDP
                && !params.enablePruneSignal) {
            callback.onError(500,
                    "RTC_SIGNAL_CHANNEL_MODE_KCP, but params.enablePruneSignal = false", null);
            return false;
        }
        return true;
    }


    /**
     * Returns false after a destroy, a user logout, or an errorType of 7 or 8, checked in that
     * order, and logs which one stopped it. Any other state, including unlisted error types,
     * allows a reconnect.
     */
    public boolean shouldReconnect() {

        if (destroyed) {
            Logging.d("brtc_BaiduRtcRoomImp", "reConnectInternal recv Destroy!");
            return false;
        }
        if (logoutSource == LogoutSource.USER_INVOKE) {
            Logging.d("brtc_BaiduRtcRoomImp", "reConnectInternal recv user logout!");
            return false;
        }

        if (errorType == 7) {
            Logging.d("brtc_BaiduRtcRoomImp", "reConnectInternal recv room disband!");
            return false;
        }

        if (errorType == 8) {
            Logging.d("brtc_BaiduRtcRoomImp", "reConnectInternal recv user kicked !");
            return false;
        }
        return true;
    }


    public static final int STATE_IDLE_CODE = 0x0;
    public static final int STATE_ACTIVE_CODE = 0x1;
    public static final int STATE_CLOSED_CODE = 0x2;
    /**
     * 0 means no room is known yet. reportRoomEvent then drops events, and reportLoginEvent,
     * reportDeviceInfo and reportFirstFrameDelay leave the field out.
     */
    public long roomId = 0;


    /**
     * Falls back to a fixed text when useInfo is null, so callers can log the result without a
     * null check.
     */
    public String describeUseInfo() {
        if (useInfo != null) {
            return useInfo.toString();
        }
        return " useInfo is null. ";
    }


    public static Constants.RtcRoomAudioLevel[] buildAudioLevels(ConcurrentHashMap<BigInteger, BaiduRtcRoomImp.SessionInfo> audioVolumeMap) {
        // Works in two passes over the map. The first counts sessions that are non-null, video,
        // and have a status other than UNSET_VALUE. The second fills an array of that size using
        // the same filter.
        int hasValue = 0;
        for (BigInteger userId : audioVolumeMap.keySet()) {
            BaiduRtcRoomImp.SessionInfo info = audioVolumeMap.get(userId);
            if (info != null && info.isVideo && info.status != UNSET_VALUE) {
                hasValue++;
            }

        }
        Constants.RtcRoomAudioLevel[] audioLevels = new Constants.RtcRoomAudioLevel[hasValue];
        int index = 0;
        for (BigInteger userId : audioVolumeMap.keySet()) {
            BaiduRtcRoomImp.SessionInfo info = audioVolumeMap.get(userId);
            if (info == null || info.status == UNSET_VALUE || !info.isVideo) {
                continue;
            }
            // Stops the fill if matching entries appeared between the two passes, keeping writes
            // inside the array.
            if (index >= hasValue) {
                break;
            }

            Constants.RtcRoomAudioLevel infoVolume = new Constants.RtcRoomAudioLevel();
            audioLevels[index] = infoVolume;
            // Each level takes sessionId as a long, status as the volume level and description as
            // the name.
            infoVolume.userId = info.sessionId.longValue();
            infoVolume.volumeLevel = info.status;
            infoVolume.nicName = info.description;
            index++;
        }
        return audioLevels;
    }

    public static boolean isSimpleVideoCodec(RtcParameterSettings mSettings) {
        // True only for the codec names jpeg and h263. TextUtils.equals accepts a null VideoCodec
        // and returns false for it.
        return TextUtils.equals(mSettings.VideoCodec, "jpeg")
                || TextUtils.equals(mSettings.VideoCodec, "h263");
    }

    public UserInfo useInfo;

    /**
     * Set when the room is torn down. reportLoginEvent, reportFirstFrameDelay, reportRoomEvent and
     * shouldReconnect all check it.
     */
    public boolean destroyed = false;
    public boolean connected;
    /**
     * Defined in terms of REPORT_DELAY_MS, so both stay at 5000 ms.
     */
    public static final int CHECK_INTERVAL_MS = REPORT_DELAY_MS;
    public boolean logEnabled = true;
}
