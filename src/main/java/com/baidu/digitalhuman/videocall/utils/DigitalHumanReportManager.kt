/*
 * Builds analytics events for a digital-human video call and hands each one to a reporting helper.
 * Every public method first takes a shared JSON payload describing the room and its upstream
 * settings from getReportDataJson. It then adds its own fields and passes the result, with one of
 * five fixed event keys, to playReport. playReport dispatches to the registered helper or a
 * default one and logs in debug mode. Any Exception raised while building or sending an event is
 * caught and dropped inside each public method.
 */
package com.baidu.digitalhuman.videocall.utils

import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult
import org.json.JSONObject

internal object DigitalHumanReportManager {
    /**
     * Each key is passed as the event source to the helper, and each public method uses exactly
     * one of them.
     */
    private const val FROM_DIGITAL_HUMAN_PLAYER_LAUNCH = "bld_video_call_launch"
    private const val FROM_DIGITAL_HUMAN_PLAYER_ERROR = "bld_video_call_error"
    private const val FROM_DIGITAL_HUMAN_PLAYER_STUCK = "bld_video_call_stuck"
    private const val FROM_DIGITAL_HUMAN_PLAYER_DURATION = "bld_video_call_duration"
    private const val FROM_DIGITAL_HUMAN_PLAYER_REPLY = "bld_video_call_reply"

    /**
     * Output appears only when the runtime is in debug mode.
     */
    private fun debugUbcLog(content: String) {
        if (DigitalRuntime.isDebugMode) DigitalRuntime.log("DigitalHumanReportManager", content)
    }

    /**
     * org.json drops a key whose value is null, so a null room leaves out room_name, resource_id,
     * ak and upward_type. The flag fields still appear, as 0. A null agentId leaves out
     * sub_resource entirely; for example, room agent "a" with agentId "a" gives 0.
     */
    private fun getReportDataJson(
        ubcData: DHCloudRoomResult?,
        agentId: String?
    ): JSONObject {
        val reportJsonData = JSONObject()
        reportJsonData.put("room_name", ubcData?.roomName)
        reportJsonData.put("resource_id", ubcData?.agentId)
        reportJsonData.put("ak", ubcData?.ak)
        // 1 when the reporting agent differs from the room's own agent
        if (agentId != null) {
            reportJsonData.put("sub_resource", if (ubcData?.agentId == agentId) 0 else 1)
        }
        // Each flag is 1 only when the value is exactly true; a missing upstreamConf or a null
        // flag yields 0.
        reportJsonData.put("upward_enable", if (ubcData?.upstreamConf?.enable == true) 1 else 0)
        reportJsonData.put("upward_type", ubcData?.upstreamConf?.type)
        reportJsonData.put("upward_enable_audio", if (ubcData?.upstreamConf?.audioEnable == true) 1 else 0)
        reportJsonData.put("upward_enable_video", if (ubcData?.upstreamConf?.videoEnable == true) 1 else 0)
        return reportJsonData
    }

    private fun playReport(ubcData: DHCloudRoomResult?, from: String, sceneJson: JSONObject) {
        // When no helper is registered, a new DHDefaultReportImpl is created on every call. The
        // debug log runs only after the helper returns, so a throwing helper skips the log and the
        // caller's catch swallows the error.
        val helper = DigitalHumanReportHelper.reportHelper ?: DHDefaultReportImpl()
        helper.playReport(ubcData, from, sceneJson)
        debugUbcLog("from: $from, $sceneJson")
    }

    /**
     * Passes a null agentId, so this event never carries sub_resource. Its timing keys use
     * camelCase rather than the snake_case used elsewhere.
     */
    fun ubcChatAnswer(
        roomInfo: DHCloudRoomResult?,
        coreValue: Long,
        ttsCost: Long,
        sendVisCost: Long,
        questionId: String,
        fatalError: Boolean = true
    ) {
        try {
            val reportDataJson = this.getReportDataJson(roomInfo, null)
            reportDataJson.put("question_id", questionId)
            reportDataJson.put("coreValue", coreValue)
            reportDataJson.put("ttsCost", ttsCost)
            reportDataJson.put("sendVisCost", sendVisCost)
            reportDataJson.put("fatal_error", if (fatalError) 1 else 0)
            this.playReport(roomInfo, FROM_DIGITAL_HUMAN_PLAYER_REPLY, reportDataJson)
        } catch (e: Exception) {
        }
    }

    /**
     * reportType and duration are written as given; duration is 0 when the caller omits it.
     */
    fun ubcDuration(
        roomInfo: DHCloudRoomResult?,
        reportType: Int,
        duration: Long = 0,
        agentId: String
    ) {
        try {
            val reportDataJson = this.getReportDataJson(roomInfo, agentId)
            reportDataJson.put("duration", duration)
            reportDataJson.put("reportType", reportType)
            this.playReport(roomInfo, FROM_DIGITAL_HUMAN_PLAYER_DURATION, reportDataJson)
        } catch (e: Exception) {
        }
    }

    /**
     * error_type and sub_error_type are added only when an enum is supplied. The codes are always
     * written, except that a null subErrCode drops sub_error_code.
     */
    fun ubcError(
        roomInfo: DHCloudRoomResult?,
        errorType: DHConstants.ErrorType? = null,
        errCode: Int = 0,
        subErrCode: Int? = 0,
        subErrorType: DHConstants.SubErrorType? = null,
        errMsg: String,
        fatalError: Boolean = true,
        agentId: String
    ) {
        try {
            val reportDataJson = this.getReportDataJson(roomInfo, agentId)
            reportDataJson.put("error_msg", errMsg)
            if (errorType != null)
                reportDataJson.put("error_type", errorType.value)
            reportDataJson.put("error_code", errCode)
            if (subErrorType != null)
                reportDataJson.put("sub_error_type", subErrorType.value)
            reportDataJson.put("sub_error_code", subErrCode)
            reportDataJson.put("fatal_error", if (fatalError) 1 else 0)
            this.playReport(roomInfo, FROM_DIGITAL_HUMAN_PLAYER_ERROR, reportDataJson)
        } catch (e: Exception) {
        }
    }

    /**
     * Timing arguments default to -1 and, apart from the fetch pair, are written as-is even when
     * left at that default.
     */
    fun ubcLaunch(
        roomInfo: DHCloudRoomResult?,
        coreValue: Long = -1,
        requestFetchStartTime: Long = -1,
        requestFetchFinishTime: Long = -1,
        requestLoginTime: Long = -1,
        loginCost: Long = -1,
        firstFrameArriveCost: Long = -1,
        firstFrameRenderCost: Long = -1,
        errCode: Int = 0,
        errorType: DHConstants.ErrorType? = null,
        subErrCode: Int? = 0,
        subErrorType: DHConstants.SubErrorType? = null,
        errMsg: String? = "",
        agentId: String,
    ) {
        try {
            val reportDataJson = this.getReportDataJson(roomInfo, agentId)
            reportDataJson.put("core_value", coreValue)
            // The fetch fields need a positive start and a strictly later finish. For example,
            // start 1000 and finish 1250 give request_fetch_cost 250, while finish 1000 omits all
            // three keys.
            if (requestFetchStartTime > 0 && requestFetchFinishTime > requestFetchStartTime) {
                reportDataJson.put("request_fetch_start_timestamp", requestFetchStartTime)
                reportDataJson.put("request_fetch_finish_timestamp", requestFetchFinishTime)
                reportDataJson.put("request_fetch_cost", requestFetchFinishTime - requestFetchStartTime)
            }
            reportDataJson.put("request_login_timestamp", requestLoginTime)
            reportDataJson.put("login_cost", loginCost)
            reportDataJson.put("first_frame_arrived_cost", firstFrameArriveCost)
            reportDataJson.put("first_frame_render_cost", firstFrameRenderCost)
            if (errorType != null)
                reportDataJson.put("error_type", errorType.value)
            reportDataJson.put("error_code", errCode)
            if (subErrorType != null)
                reportDataJson.put("sub_error_type", subErrorType.value)
            reportDataJson.put("sub_error_code", subErrCode)
            // A null errMsg drops error_msg from the payload.
            reportDataJson.put("error_msg", errMsg)
            this.playReport(roomInfo, FROM_DIGITAL_HUMAN_PLAYER_LAUNCH, reportDataJson)
        } catch (e: Exception) {
        }
    }

    fun ubcVideoStuck(
        roomInfo: DHCloudRoomResult?,
        stuckDuration: Long = -1,
        agentId: String
    ) {
        try {
            val reportDataJson = this.getReportDataJson(roomInfo, agentId)
            // stuck_duration is -1 when the caller omits it.
            reportDataJson.put("stuck_duration", stuckDuration)
            this.playReport(roomInfo, FROM_DIGITAL_HUMAN_PLAYER_STUCK, reportDataJson)
        } catch (e: Exception) {
        }
    }
}
