/*
 * Installs a network helper into the digital-human SDK that forces room-fetch calls into
 * playback-only mode. install() registers PlaybackOnlyHttpNetHelper, which tags each URL on the
 * calling thread, adds common params and creates PlaybackOnlyNetwork instances. For URLs
 * containing the room fetch path, the request gets enable_video_chat=0. The response is rewritten
 * by forcePlaybackOnly before the caller's parser sees it.
 */
package com.galrolin.fanshuzhinengban.digitalhuman

import android.util.Log
import com.baidu.digitalhuman.interfaces.net.DHNetCallback
import com.baidu.digitalhuman.interfaces.net.DHNetResponse
import com.baidu.digitalhuman.net.DHHttpNetworkImpl
import com.baidu.digitalhuman.net.DHHttpRequestHelper
import com.baidu.digitalhuman.net.IDHNetWork
import org.json.JSONObject

internal object DigitalHumanPlaybackNetwork {
    private const val TAG = "DigitalHumanPlayback"
    private const val SDK_VERSION = "2.0.0.100"
    private const val APP_NAME = "hbx"
    private const val ROOM_FETCH_PATH = "/dh/sdk/room/fetch"
    private const val ENABLE_VIDEO_CHAT = "enable_video_chat"

    fun install() {
        DHHttpRequestHelper.initHttpRequest(PlaybackOnlyHttpNetHelper())
    }

    class PlaybackOnlyHttpNetHelper : DHHttpRequestHelper.HttpNetHelper {
        /**
         * Per-thread flag linking addCommonToUrl to addDigitalCommonParams; the extra param is
         * added only when both run on one thread in that order. The flag is cleared after each
         * use, so a later request does not inherit it.
         */
        private val isRoomFetch = ThreadLocal<Boolean>()

        override fun addCommonToUrl(url: String): String {
            isRoomFetch.set(url.contains(ROOM_FETCH_PATH))
            return url
        }

        override fun addDigitalCommonParams(params: MutableMap<String, String>) {
            params["appname"] = APP_NAME
            params["sdk_version"] = SDK_VERSION
            params["timestamp"] = System.currentTimeMillis().toString()
            if (isRoomFetch.get() == true) {
                params[ENABLE_VIDEO_CHAT] = "0"
            }
            isRoomFetch.remove()
        }

        override fun createHttpImpl(): IDHNetWork = PlaybackOnlyNetwork()
    }

    class PlaybackOnlyNetwork : IDHNetWork {
        private val delegate: DHHttpNetworkImpl = DHHttpNetworkImpl()
        /**
         * Kept so post can tell whether this instance targets the room fetch path; stays empty
         * until setUrl is called.
         */
        private var requestUrl: String = ""

        override fun setUrl(url: String) {
            requestUrl = url
            delegate.setUrl(url)
        }

        override fun increaseRetryTimes() {
            delegate.increaseRetryTimes()
        }

        override fun isExceedRetryTime(maxTime: Int): Boolean {
            return delegate.isExceedRetryTime(maxTime)
        }

        override fun <ResponseDataT : Any?> post(
            params: Map<String, String>?,
            callback: DHNetCallback<ResponseDataT>?,
        ) {
            // Without a callback there is nothing to rewrite, so the request goes straight to the
            // delegate.
            if (callback == null) {
                delegate.post<ResponseDataT>(params, null)
                return
            }

            val playbackOnly = requestUrl.contains(ROOM_FETCH_PATH)
            delegate.post(
                params,
                object : DHNetCallback<ResponseDataT> {
                    // The rewrite happens before the caller's parser runs, so the parsed data
                    // already reflects the changed body.
                    override fun onParseResponseInBackground(response: DHNetResponse?): ResponseDataT? {
                        if (playbackOnly && response != null) {
                            response.decodedResponseStr = forcePlaybackOnly(response.decodedResponseStr)
                        }
                        return callback.onParseResponseInBackground(response)
                    }

                    override fun onNetResponse(
                        response: DHNetResponse?,
                        responseData: ResponseDataT?,
                        requestParams: Map<String, String>?,
                    ) {
                        callback.onNetResponse(response, responseData, requestParams)
                    }
                },
            )
        }
    }

    /**
     * Sets data.cloud.data.custom_configs.upstream_conf to {"enable":0}, creating custom_configs
     * when absent. Blank bodies, bodies lacking that path and bodies that fail to parse come back
     * unchanged. For example, {"data":{"cloud":{"data":{}}}} becomes
     * {"data":{"cloud":{"data":{"custom_configs":{"upstream_conf":{"enable":0}}}}}}.
     */
    internal fun forcePlaybackOnly(responseBody: String?): String? {
        if (responseBody.isNullOrBlank()) {
            return responseBody
        }

        return try {
            val root = JSONObject(responseBody)
            val roomData = root.optJSONObject("data")
            val cloud = roomData?.optJSONObject("cloud")
            val data = cloud?.optJSONObject("data")
            if (data == null) {
                return responseBody
            }

            val customConfigs = data.optJSONObject("custom_configs") ?: JSONObject().also {
                data.put("custom_configs", it)
            }
            customConfigs.put("upstream_conf", JSONObject().put("enable", 0))
            root.toString()
        } catch (exception: Exception) {
            Log.w(TAG, "Unable to normalize room response for playback-only mode", exception)
            responseBody
        }
    }
}
