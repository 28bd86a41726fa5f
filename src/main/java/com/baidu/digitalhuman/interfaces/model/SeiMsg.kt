/*
 * Reads a message's type, and only when it matches the SDK message type also reads log_id and
 * hands the nested data object to SeiData. Otherwise logId and subData keep their earlier values.
 */
package com.baidu.digitalhuman.interfaces.model

import org.json.JSONObject

class SeiMsg {
    var logId: String? = null
    var type: Int? = null
    var subData: SeiData? = null

    fun loadFromJSON(jsonObject: JSONObject) {
        type = jsonObject.optInt("type")
        if (MsgType.MSG_TYPE_SDK.type == type) {
            logId = jsonObject.optString("log_id")
            val obj = jsonObject.optJSONObject("data")
            if (obj != null) {
                subData = SeiData().also {
                    it.loadFromJSON(obj)
                }
            }
        }
    }
}
