/*
 * Holds one process-wide HttpNetHelper, installed through initHttpRequest, which adds common URL
 * and request parameters and creates the network implementation.
 */
package com.baidu.digitalhuman.net

object DHHttpRequestHelper {

    var httpNetHelper: HttpNetHelper? = null

    fun initHttpRequest(requestNet: HttpNetHelper?) {
        httpNetHelper = requestNet
    }

    interface HttpNetHelper {
        fun addCommonToUrl(url: String): String
        fun addDigitalCommonParams(requestParams: MutableMap<String, String>)
        fun createHttpImpl(): IDHNetWork?
    }
}
