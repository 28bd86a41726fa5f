package com.baidu.digitalhuman.interfaces.net

/**
 * T comes from onParseResponseInBackground and is passed to onNetResponse as resData.
 */
interface DHNetCallback<T> {
    //request in UI thread
    fun onNetResponse(res: DHNetResponse?, resData: T?, params: Map<String, String>?)

    //request in background thread
    fun onParseResponseInBackground(res: DHNetResponse?): T?
}
