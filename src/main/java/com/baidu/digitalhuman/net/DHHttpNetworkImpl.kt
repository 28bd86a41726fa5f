/*
 * Sends form-encoded POST requests with OkHttp and hands each result to a callback on the Android
 * main thread. Set the URL before calling post, because a blank or unset URL makes post return
 * without calling the callback. OkHttp runs the call on its own worker thread, where the body is
 * read and parsed through onParseResponseInBackground. After that, onNetResponse is posted to the
 * main handler with the original params. The retry counter is only changed and checked through its
 * own methods, and post never reads it.
 */
package com.baidu.digitalhuman.net

import android.os.Handler
import android.os.Looper
import com.baidu.digitalhuman.interfaces.net.DHNetCallback
import com.baidu.digitalhuman.interfaces.net.DHNetResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DHHttpNetworkImpl : IDHNetWork {
    companion object {
        /**
         * Shared by every instance, so all callbacks are delivered on the main looper.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }
    private val client =  OkHttpClient();

    private var url: String? = null
    private var retryTimes = 0
    override fun setUrl(url: String) {
        this.url = url
    }

    override fun increaseRetryTimes() {
        retryTimes += 1
    }

    override fun isExceedRetryTime(maxTime: Int): Boolean {
        // For example, after three increaseRetryTimes calls, isExceedRetryTime(3) returns true.
        return retryTimes >= maxTime
    }

    override fun <ResponseDataT> post(
        params: Map<String, String>?,
        callback: DHNetCallback<ResponseDataT>?
    ) {
        if (url.isNullOrBlank()) {
            return
        }
        // 使用 map 构建请求 body
        val formBodyBuilder = FormBody.Builder()
        // With null params the request is still sent, with an empty form body.
        params?.forEach { (key, value) ->
            formBodyBuilder.add(key, value)
        }
        val requestBody = formBodyBuilder.build()
        val request = Request.Builder()
            .url(url ?: "")
            .post(requestBody)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val response = DHNetResponse()
                response.netErrorCode = -19
                response.exception = e.message

                mainHandler.post {
                    callback?.onNetResponse(response, null, params)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val dhResponse = DHNetResponse()
                // Non-2xx status codes follow this success path, so callers must check
                // responseCode themselves.
                dhResponse.responseCode = response.code

                try {
                    val responseBody = response.body
                    val responseString = responseBody?.string()
                    dhResponse.decodedResponseStr = responseString

                    // Runs on the OkHttp worker thread, so parsing stays off the main thread.
                    val parsedData = callback?.onParseResponseInBackground(dhResponse)

                    mainHandler.post {
                        callback?.onNetResponse(dhResponse, parsedData, params)
                    }
                } catch (e: Exception) {
                    // A new response object is built here, so the responseCode and body read
                    // before the exception are not passed on.
                    val errorResponse = DHNetResponse()
                    errorResponse.netErrorCode = -23
                    errorResponse.exception = e.message
                    mainHandler.post {
                        callback?.onNetResponse(errorResponse, null, params)
                    }
                }
            }
        })

    }

}
