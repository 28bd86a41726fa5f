/*
 * Builds and sends a signed POST request, with optional retries. fetchData uses the network object
 * from DHHttpRequestHelper.httpNetHelper when one is set, otherwise a DHHttpNetworkImpl, and
 * points it at url with getParams appended. The body is built from the query parameters of the
 * helper-decorated url, then postParams, ak and the common parameters. genSignParamsStr signs this
 * body together with getParams, and the result is added as sign. Failed responses are posted again
 * through the same wrapper callback until the network object reports the retry limit.
 */
package com.baidu.digitalhuman.net

import com.baidu.digitalhuman.interfaces.net.DHNetCallback
import com.baidu.digitalhuman.interfaces.net.DHNetResponse
import java.util.Collections

private const val AK_KEY = "ak"
private const val TIMESTAMP_KEY = "timestamp"
private const val SDK_VERSION_KEY = "sdk_version"

private const val APP_NAME_KEY = "appname"
private const val APP_NAME = "hbx"

/**
 * Fallback common parameters, used only when no httpNetHelper is set. The timestamp is the current
 * epoch time in milliseconds, as a decimal string.
 */
private fun addDigitalCommonParams(requestParams: MutableMap<String, String>) {
    requestParams[APP_NAME_KEY] = APP_NAME
    requestParams[SDK_VERSION_KEY] = "2.0.0.100"
    requestParams[TIMESTAMP_KEY] = System.currentTimeMillis().toString()
}

/**
 * 发起请求，底层会用token计算sign
 *
 * @param url 请求地址，通用参数由底层添加
 * @param token 用于计算sign
 * @param ak 帐号ID，作为请求参数传入
 * @param retryCount 失败重试次数，最多3次
 * @return 返回IDHNetWork接口
 */
fun <T> fetchData(ak: String, token: String, url: String, getParams: MutableMap<String, String>? = null, postParams: MutableMap<String, String>? = null, callback: DHNetCallback<T>, retryCount: Int? = 0): IDHNetWork {
    // retryCount is capped at 3, so 5 becomes 3. Zero or a negative value means a failure goes
    // straight to the caller.
    var retryTime = retryCount!!
    if (retryTime > 3) {
        retryTime = 3
    }
    val realRetryCount = retryTime
    val network = (DHHttpRequestHelper.httpNetHelper
            ?.createHttpImpl() ?: DHHttpNetworkImpl()).apply {
        setUrl(DHCommonUrlParamUtils.addParam(url, getParams))
    }

    // The decorated url only supplies query parameters for the body. The request itself goes to
    // url with getParams appended.
    val fullUrl = DHHttpRequestHelper.httpNetHelper?.addCommonToUrl(url) ?: url
    val mapInUrl = getUrlParamsFromUrl(fullUrl)
    val finalRequestBody = mapInUrl?.toMutableMap() ?: mutableMapOf()
    val userLoginReqParams = postParams
    if (userLoginReqParams != null) {
        // postParams override url parameters that share a key. ak and the common parameters are
        // written afterwards, so they override both.
        for ((key, value) in userLoginReqParams) {
            finalRequestBody[key] = value
        }
    }
    finalRequestBody[AK_KEY] = ak
    if (DHHttpRequestHelper.httpNetHelper != null) {
        DHHttpRequestHelper.httpNetHelper?.addDigitalCommonParams(finalRequestBody)
    } else {
        addDigitalCommonParams(finalRequestBody)
    }

    // The body is signed before sign is inserted. getParams are included in the signature even
    // though they travel in the url.
    val sign = genSignParamsStr(token = token, getParams = getParams, postParams = finalRequestBody)
    finalRequestBody["sign"] = sign

    network.post(finalRequestBody, object : DHNetCallback<T> {
        override fun onNetResponse(res: DHNetResponse?, resData: T?, params: Map<String, String>?) {
            if (res != null && res.isSuccessful) {
                callback.onNetResponse(res, resData, params)
            } else {
                // A retry resends the params handed to this callback and reuses this same wrapper.
                // The caller therefore sees the final outcome rather than each intermediate
                // failure.
                if (realRetryCount > 0 && !network.isExceedRetryTime(realRetryCount)) {
                    network.increaseRetryTimes()
                    network.post(params, this)
                } else {
                    callback.onNetResponse(res, resData, params)
                }
            }
        }

        // If the caller's parser throws, it is called once more with null so it can build a
        // fallback result. A throw from that second call propagates.
        override fun onParseResponseInBackground(res: DHNetResponse?): T? {
            return try {
                callback.onParseResponseInBackground(res)
            } catch (e: Exception) {
                callback.onParseResponseInBackground(null)
            }
        }
    })

    return network
}

/**
 * 按key排序后拼接参数和token，计算md5签名
 */
private fun genSignParamsStr(token: String, getParams: MutableMap<String, String>?, postParams: MutableMap<String, String>?): String {
    // Entries from both maps are kept, so a key present in both appears twice. The sort is stable,
    // so the post entry comes before the get entry.
    val urlRequestParams = ArrayList<MutableMap.MutableEntry<String, String>>()
    if (postParams != null) {
        urlRequestParams.addAll(postParams.entries)
    }
    if (getParams != null) {
        urlRequestParams.addAll(getParams.entries)
    }
    Collections.sort(urlRequestParams, Comparator<Map.Entry<String, String>> { first: Map.Entry<String, String>, second: Map.Entry<String, String> ->
        return@Comparator first.key.compareTo(second.key)
    })
    // Example: entries b=2 and a=1 with token t give the source string a=1b=2t, which is then
    // hashed by DHMd5Utils.
    val stringBuffer = StringBuffer(1024)
    addParamsToStringBuffer(stringBuffer, urlRequestParams)
    stringBuffer.append(token)
    return DHMd5Utils.toMd5(stringBuffer.toString().toByteArray(), true)
}

private fun addParamsToStringBuffer(md5Source: StringBuffer, params: ArrayList<MutableMap.MutableEntry<String, String>>?): StringBuffer {
    if (params != null && !params.isEmpty()) {
        for (option in params) {
            val key = option.key
            val value = option.value
            // sign is skipped so that an existing sign value never feeds into its own hash.
            if (key == "sign") {
                continue
            }
            md5Source.append(key).append("=").append(value)
        }
    }
    return md5Source
}

private fun getUrlParamsFromUrl(fullUrl: String?): MutableMap<String, String>? {
    return DHCommonUrlParamUtils.stringToMap(DHCommonUrlParamUtils.getParams(fullUrl))
}
