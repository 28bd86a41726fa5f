/*
 * Keeps the "data" object of a room response and builds its ASR parameters and cloud room result
 * lazily, on first access, then caches them. cloudRoomData hands the "cloud" sub-object to
 * DHCloudRoomResult and copies over this response's logId and request timing. releaseData passes
 * the parsed room name to a registered handler.
 */
package com.baidu.digitalhuman.interfaces.model

import android.text.TextUtils

import com.baidu.digitalhuman.interfaces.net.DHNetResult

import org.json.JSONObject

class DHRoomInfoAndConfig(
    val ak: String,
    val token: String,
    val agentId: String
) : DHNetResult() {

    /**
     * Does nothing unless a handler is set and the room name is non-empty. Reading cloudRoomData
     * here may trigger parsing first.
     */
    fun releaseData() {
        releaseHandler?.also {
            if (!TextUtils.isEmpty(cloudRoomData?.roomName)) {
                it.release(cloudRoomData?.roomName ?: "")
            }
        }
    }

    fun setReleaseHandler(releaseHandler: DataReleaseHandler) {
        this.releaseHandler = releaseHandler
    }

    interface DataReleaseHandler {
        fun release(roomName: String)
    }

    private var releaseHandler: DataReleaseHandler? = null
    private var dataJson: JSONObject? = null
    private var asrParamsCache: DHAsrParams? = null
    private var cloudRoomDataCache: DHCloudRoomResult? = null

    val ASRParams: DHAsrParams?
        get() {
            // When dataJson is null or has no "asr" key, nothing is cached and the next access
            // tries again.
            if (asrParamsCache == null) {
                dataJson?.optJSONObject("asr")?.also { asrJson ->
                    val pid = asrJson.optString("pid")
                    val key = asrJson.optString("key")
                    val url = asrJson.optString("url")
                    val speechParams = asrJson.optJSONObject("speech_params")
                    val did = asrJson.optString("device_id")
                    val streamingUrl = asrJson.optString("streaming_url")
                    // start_params and close_params are passed on as JSON text, or null when
                    // absent.
                    val startParams = asrJson.optJSONObject("start_params")?.toString()
                    val endParams = asrJson.optJSONObject("close_params")?.toString()
                    asrParamsCache = DHAsrParams(pid, key, url, speechParams, did, streamingUrl, startParams, endParams)
                }
            }

            return asrParamsCache
        }

    val cloudRoomData: DHCloudRoomResult?
        get() {
            if (cloudRoomDataCache == null) {
                dataJson?.optJSONObject("cloud")?.also { cloudJson ->
                    val cloudRoom = DHCloudRoomResult(ak, token, agentId)
                    // The cloud object is treated as a full response, so DHCloudRoomResult reads
                    // its own "data" inside it.
                    cloudRoom.loadFromJSON(cloudJson)
                    cloudRoom.logId = logId
                    val errMsg = cloudJson.optString("errmsg")
                    // An error message gets the logId prefixed; otherwise the raw errmsg is kept,
                    // which is an empty string when absent.
                    if (cloudRoom.isError()) {
                        cloudRoom.errorMsg = "logId: $logId, errmsg: $errMsg"
                    } else {
                        cloudRoom.errorMsg = errMsg
                    }
                    cloudRoom.requestStartTime = requestStartTime
                    cloudRoom.requestFinishTime = requestFinishTime
                    cloudRoomDataCache = cloudRoom
                }
            }

            return cloudRoomDataCache
        }

    override fun loadFromJSON(jsonObject: JSONObject) {
        super.loadFromJSON(jsonObject)
        // Only the "data" object is kept here; parsing of asr and cloud is deferred to the
        // getters.
        dataJson = jsonObject.optJSONObject("data")
    }
}
