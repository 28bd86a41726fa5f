/*
 * Implements the report helper by sending a scene play report over HTTP. playReport wraps the
 * caller's scene JSON with its origin tag and takes the room credentials from the cloud room
 * result. It passes both to the log report request, then only logs whether that request failed or
 * succeeded.
 */
package com.baidu.digitalhuman.videocall.utils

import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult
import com.baidu.digitalhuman.interfaces.net.DHNetResult
import com.baidu.digitalhuman.net.DHHttpRequest
import com.baidu.digitalhuman.net.NetError
import com.baidu.digitalhuman.net.OnDataLoaded
import org.json.JSONException
import org.json.JSONObject

class DHDefaultReportImpl : DigitalHumanReportHelper.ReportHelper {


    @Throws(JSONException::class)
    override fun playReport(ubcData: DHCloudRoomResult?, from: String, sceneJson: JSONObject) {
        val json = JSONObject()
        json.putOpt("from", from)
        json.put("data", sceneJson)
        // Each credential falls back to an empty string when ubcData or that field is null, so the
        // request is still sent.
        DHHttpRequest.logReport(
            ubcData?.ak ?: "",
            ubcData?.businessToken ?: "",
            ubcData?.roomName ?: "",
            ubcData?.agentId ?: "",
            json.toString(),
            object : OnDataLoaded<DHNetResult> {
                override fun onError(error: NetError) {
                    DigitalRuntime.log(
                        "DHDefaultReportImpl",
                        "上报失败: ${error.errorType}, ${error.errno}, ${error.errorMsg}"
                    )
                }

                override fun onDataLoaded(data: DHNetResult) {
                    DigitalRuntime.log("DHDefaultReportImpl", "上报成功")
                }
            }
        )
    }
}
