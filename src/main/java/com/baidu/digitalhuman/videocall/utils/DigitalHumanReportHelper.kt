/*
 * Holds one global report helper, set through initReportHelper or the public property.
 * ReportHelper defines the single scene play report call that an implementation must provide.
 */
package com.baidu.digitalhuman.videocall.utils

import com.baidu.digitalhuman.interfaces.model.DHCloudRoomResult
import org.json.JSONException
import org.json.JSONObject

object DigitalHumanReportHelper {

    var reportHelper: ReportHelper? = null

    interface ReportHelper {

        /**
         * 场景宿主上报
         */
        @Throws(JSONException::class)
        fun playReport(
            ubcData: DHCloudRoomResult?,
            from: String,
            sceneJson: JSONObject,
        )
    }

    /**
     * 初始化
     */
    fun initReportHelper(reportHelper: ReportHelper?) {
        this.reportHelper = reportHelper
    }
}
