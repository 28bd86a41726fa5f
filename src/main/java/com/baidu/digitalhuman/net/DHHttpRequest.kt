/*
 * Sends the POST requests that manage a digital-human room: fetching room info (by agent or by
 * room token), heartbeat, log reporting, quitting and interrupting. Each public method fills an
 * insertion-ordered map of form fields and passes it with its path to fetchData, together with a
 * callback. That callback's onParseResponseInBackground turns the decoded body into a model
 * object, giving null for a missing, unsuccessful or blank response or any parse exception. Its
 * onNetResponse then uses getNetErrorData to send either an error or the parsed data to the
 * caller's OnDataLoaded. A room returned by fetchDigitalRoomInfo gets a release handler that calls
 * quitRoom, which links fetching a room to quitting it.
 */
package com.baidu.digitalhuman.net

import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHHeartbeatResult
import com.baidu.digitalhuman.interfaces.model.DHRoomInfoAndConfig
import com.baidu.digitalhuman.interfaces.net.DHNetCallback
import com.baidu.digitalhuman.interfaces.net.DHNetConstants
import com.baidu.digitalhuman.interfaces.net.DHNetResponse
import com.baidu.digitalhuman.interfaces.net.DHNetResult
import org.json.JSONObject

internal object DHHttpRequest {

    /**
     * The paths are built once, when this object is first used, from the host value at that
     * moment. No code here reassigns them, so a later change to the host does not reach them.
     */
    private var pathFetch = DHNetConstants.host + "/dh/sdk/room/fetch"

    private var quitPath = DHNetConstants.host + "/dh/sdk/room/quit"

    private var pingPath = DHNetConstants.host + "/dh/sdk/room/ping"

    private var logPath = DHNetConstants.host + "/dh/sdk/room/log"

    private var interruptPath = DHNetConstants.host + "/dh/sdk/room/interrupt"

    /**
     * Returns null only when every check passes; otherwise it returns the first failure found. The
     * order matters: a transport or HTTP failure also leaves resData null, so testing resData
     * first would report the real cause as the generic -10 error. For example, netErrorCode 0,
     * isSuccessful true and a blank body make the parse step return null, which gives
     * REQUEST_NET_EXCEPTION with code -10.
     */
    private fun getNetErrorData(res: DHNetResponse?, resData: DHNetResult?): NetError? {
        if (res == null) {
            return NetError(
                DHConstants.SubErrorType.REQUEST_NET_EXCEPTION, -10,
                "接口请求未知异常"
            )
        }
        // A non-zero transport code wins over the HTTP status, and its exception text becomes the
        // message.
        if (res.netErrorCode != 0) {
            return NetError(
                DHConstants.SubErrorType.REQUEST_NET_EXCEPTION,
                res.netErrorCode,
                res.exception
            )
        }
        if (!res.isSuccessful) {
            return NetError(
                DHConstants.SubErrorType.REQUEST_HTTP_ERROR,
                res.responseCode,
                res.exception
            )
        }
        if (resData == null) {
            return NetError(
                DHConstants.SubErrorType.REQUEST_NET_EXCEPTION, -10,
                "接口请求未知异常"
            )
        }
        // The server's own error number is passed through, and the logId is placed before the
        // message so the failure can be traced.
        if (resData.isError()) {
            return NetError(
                DHConstants.SubErrorType.REQUEST_SERVER_ERROR,
                resData.errno,
                "${resData.logId}, ${resData.errorMsg}"
            )
        }
        return null
    }

    fun fetchDigitalRoomInfo(
        ak: String, agentId: String, dialogId: String? = "",
        businessToken: String, backgroundUrl: String?, startInfo: String?,
        businessExt: String?, callback: OnDataLoaded<DHRoomInfoAndConfig>
    ) {
        // Captured before sending, so the finish time set after parsing covers both the network
        // round trip and JSON parsing.
        val requestStartTime = System.currentTimeMillis()
        val data = LinkedHashMap<String, String>()
        data["agent_id"] = agentId
        // Null optional arguments are sent as empty strings, so every key is always present in the
        // body.
        data["dialog_id"] = dialogId ?: ""
        data["background_img_url"] = backgroundUrl ?: ""
        data["start_info"] = startInfo ?: ""
        data["biz_ext"] = businessExt ?: ""

        fetchData(ak, businessToken, pathFetch, null, postParams = data, callback = object :
            DHNetCallback<DHRoomInfoAndConfig> {
            override fun onParseResponseInBackground(res: DHNetResponse?): DHRoomInfoAndConfig? {
                if (res == null || !res.isSuccessful ||
                    res.decodedResponseStr.isNullOrBlank()
                ) {
                    return null
                }
                return try {
                    val room = DHRoomInfoAndConfig(ak, businessToken, agentId)
                    // At release, the quit request uses room.token as read at that point, not
                    // businessToken, and passes no callback, so its outcome is not reported.
                    room.setReleaseHandler(object : DHRoomInfoAndConfig.DataReleaseHandler{
                        override fun release(roomName: String) {
                            quitRoom(ak, room.token, roomName, null)
                        }
                    })
                    // An empty or malformed body makes JSONObject throw; the catch below turns
                    // that into null, which getNetErrorData then reports as the generic -10 error.
                    room.loadFromJSON(JSONObject(res.decodedResponseStr ?: ""))
                    room.requestStartTime = requestStartTime
                    room.requestFinishTime = System.currentTimeMillis()
                    room
                } catch (e: Exception) {
                    null
                }
            }

            override fun onNetResponse(
                res: DHNetResponse?,
                resData: DHRoomInfoAndConfig?,
                params: Map<String, String>?
            ) {
                // The resData null test below only satisfies the type, because getNetErrorData
                // already returns an error whenever resData is null. So exactly one of onError or
                // onDataLoaded runs.
                val netErrorData = getNetErrorData(res, resData)
                if (netErrorData != null) {
                    callback.onError(netErrorData)
                } else if (resData != null) {
                    callback.onDataLoaded(resData)
                }
            }
        }, 1)
    }

    /**
     * Looks up a room by an existing room token instead of by agent. The room gets an empty
     * agentId, no release handler and no timing fields here.
     */
    fun fetchDigitalRoomInfoWithRoomToken(
        ak: String, roomToken: String, businessToken: String,
        callback: OnDataLoaded<DHRoomInfoAndConfig>
    ) {
        // Only the room token is sent; no agent, dialog, background or extension fields are
        // included.
        val data = LinkedHashMap<String, String>()
        data["room_token"] = roomToken
        fetchData(ak, businessToken, pathFetch, null, postParams = data, callback = object :
            DHNetCallback<DHRoomInfoAndConfig> {
            override fun onParseResponseInBackground(res: DHNetResponse?): DHRoomInfoAndConfig? {
                if (res == null || !res.isSuccessful ||
                    res.decodedResponseStr.isNullOrBlank()
                ) {
                    return null
                }
                return try {
                    val room =
                        DHRoomInfoAndConfig(ak, businessToken, "")
                    room.loadFromJSON(JSONObject(res.decodedResponseStr ?: ""))
                    room
                } catch (e: Exception) {
                    null
                }
            }

            override fun onNetResponse(
                res: DHNetResponse?,
                resData: DHRoomInfoAndConfig?,
                params: Map<String, String>?
            ) {
                val netErrorData = getNetErrorData(res, resData)
                if (netErrorData != null) {
                    callback.onError(netErrorData)
                } else if (resData != null) {
                    callback.onDataLoaded(resData)
                }
            }
        }, 1)
    }

    /**
     * Pings the room by name using the session token. Unlike the other requests, it calls
     * fetchData without the trailing argument.
     */
    fun heartbeat(
        ak: String, token: String, roomName: String,
        callback: OnDataLoaded<DHHeartbeatResult>
    ) {
        val data = LinkedHashMap<String, String>()
        data["room_name"] = roomName
        fetchData(ak, token, pingPath, null, postParams = data, callback = object :
            DHNetCallback<DHHeartbeatResult> {
            override fun onParseResponseInBackground(res: DHNetResponse?): DHHeartbeatResult? {
                if (res == null || !res.isSuccessful ||
                    res.decodedResponseStr.isNullOrBlank()
                ) {
                    return null
                }
                return try {
                    // Success still depends on resData.isError() in getNetErrorData, so a parsed
                    // body that carries an error number reaches onError, not onDataLoaded.
                    val result = DHHeartbeatResult()
                    result.loadFromJSON(JSONObject(res.decodedResponseStr ?: ""))
                    result
                } catch (e: Exception) {
                    null
                }
            }

            override fun onNetResponse(
                res: DHNetResponse?,
                resData: DHHeartbeatResult?,
                params: Map<String, String>?
            ) {
                val netErrorData = getNetErrorData(res, resData)
                if (netErrorData != null) {
                    callback.onError(netErrorData)
                } else if (resData != null) {
                    callback.onDataLoaded(resData)
                }
            }
        })
    }

    /**
     * Sends a log payload for the room. A null agentId or logData is sent as an empty string, not
     * left out.
     */
    fun logReport(
        ak: String, token: String, roomName: String,
        agentId: String? = null, logData: String? = null, callback:
        OnDataLoaded<DHNetResult>
    ) {
        val data = LinkedHashMap<String, String>()
        data["room_name"] = roomName
        data["agent_id"] = agentId ?: ""
        data["data"] = logData ?: ""
        fetchData(ak, token, logPath, null, postParams = data, callback = object :
            DHNetCallback<DHNetResult> {
            override fun onParseResponseInBackground(res: DHNetResponse?): DHNetResult? {
                if (res == null || !res.isSuccessful
                    || res.decodedResponseStr.isNullOrBlank()
                ) {
                    return null
                }
                return try {
                    val result = DHNetResult()
                    result.loadFromJSON(JSONObject(res.decodedResponseStr ?: ""))
                    result
                } catch (e: java.lang.Exception) {
                    null
                }
            }

            override fun onNetResponse(
                res: DHNetResponse?, resData: DHNetResult?,
                params: Map<String, String>?
            ) {
                val netErrorData = getNetErrorData(res, resData)
                if (netErrorData != null) {
                    callback.onError(netErrorData)
                } else if (resData != null) {
                    callback.onDataLoaded(resData)
                }
            }
        }, 1)
    }

    /**
     * The callback may be null, which lets the release handler send a quit request whose result is
     * dropped.
     */
    fun quitRoom(
        ak: String, token: String, roomName: String,
        callback: OnDataLoaded<DHNetResult>?
    ) {
        val data = LinkedHashMap<String, String>()
        data["room_name"] = roomName
        fetchData(ak, token, quitPath, null, postParams = data, callback = object :
            DHNetCallback<DHNetResult> {
            override fun onParseResponseInBackground(res: DHNetResponse?): DHNetResult? {
                if (res == null || !res.isSuccessful ||
                    res.decodedResponseStr.isNullOrBlank()
                ) {
                    return null
                }
                return try {
                    val result = DHNetResult()
                    result.loadFromJSON(JSONObject(res.decodedResponseStr ?: ""))
                    result
                } catch (e: Exception) {
                    null
                }
            }

            override fun onNetResponse(
                res: DHNetResponse?,
                resData: DHNetResult?,
                params: Map<String, String>?
            ) {
                val netErrorData = getNetErrorData(res, resData)
                if (netErrorData != null) {
                    // Safe calls make a null callback a no-op for both the error and the success
                    // outcome.
                    callback?.onError(netErrorData)
                } else if (resData != null) {
                    callback?.onDataLoaded(resData)
                }
            }
        }, 1)
    }

    /**
     * Asks the server to interrupt the answer identified by questionId and answerId in the room.
     */
    fun requestInterrupt(
        ak: String, roomName: String, token: String,
        questionId: Long, answerId: Long, callback: OnDataLoaded<DHNetResult>
    ) {
        val data = LinkedHashMap<String, String>()
        data["room_name"] = roomName
        // ak goes into the form body as well as being passed to fetchData.
        data["ak"] = ak
        data["type"] = "1"
        // The ids are sent as decimal strings, so 42L becomes "42".
        data["question_id"] = questionId.toString()
        data["answer_id"] = answerId.toString()
        fetchData(ak, token, interruptPath, null, postParams = data, callback = object :
            DHNetCallback<DHNetResult> {
            override fun onParseResponseInBackground(res: DHNetResponse?): DHNetResult? {
                if (res == null || !res.isSuccessful
                    || res.decodedResponseStr.isNullOrBlank()
                ) {
                    return null
                }
                return try {
                    val result = DHNetResult()
                    result.loadFromJSON(JSONObject(res.decodedResponseStr ?: ""))
                    result
                } catch (e: Exception) {
                    null
                }
            }

            override fun onNetResponse(
                res: DHNetResponse?,
                resData: DHNetResult?,
                params: Map<String, String>?
            ) {
                val netErrorData = getNetErrorData(res, resData)
                if (netErrorData != null) {
                    callback.onError(netErrorData)
                } else if (resData != null) {
                    callback.onDataLoaded(resData)
                }
            }
        }, 1)
    }
}
