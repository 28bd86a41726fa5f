/*
 * Reads the room status out of a heartbeat response.
 */
package com.baidu.digitalhuman.interfaces.model

import com.baidu.digitalhuman.interfaces.net.DHNetResult

import org.json.JSONObject

class DHHeartbeatResult : DHNetResult() {
    var roomStatus = 0

    override fun loadFromJSON(jsonObject: JSONObject) {
        super.loadFromJSON(jsonObject)
        // Becomes 0 when data, data.room or its status is missing.
        roomStatus = jsonObject.optJSONObject("data")
                ?.optJSONObject("room")?.optInt("status") ?: 0
    }
}
