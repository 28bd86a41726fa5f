/*
 * Base for parsed server replies; errno starts at -1, so a result counts as an error until
 * loadFromJSON runs.
 */
package com.baidu.digitalhuman.interfaces.net

import org.json.JSONObject

open class DHNetResult {
    var errno = -1
    var logId: String? = null

    var errorMsg: String? = null
    var requestStartTime: Long = 0
    var requestFinishTime: Long = 0

    fun isError(): Boolean {
        return errno != 0
    }

    open fun loadFromJSON(jsonObject: JSONObject) {
        errno = jsonObject.optInt("errno")
        logId = jsonObject.optString("logid")
        // A missing errno reads as 0 and counts as success; on error the message is prefixed with
        // the logId.
        errorMsg = if (isError()) {
            "logId: $logId, errmsg: ${jsonObject.optString("errmsg")}"
        } else {
            jsonObject.optString("errmsg")
        }
    }
}
