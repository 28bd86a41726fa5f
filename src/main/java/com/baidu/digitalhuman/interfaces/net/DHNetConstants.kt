package com.baidu.digitalhuman.interfaces.net

import android.text.TextUtils
import com.baidu.digitalhuman.DigitalRuntime

object DHNetConstants {

    /**
     * host uses this unless debug mode is on and the debug host is non-empty, or the system
     * property dh.cloud.host names another server (e.g. http://127.0.0.1:8089).
     */
    const val RELEASE_HOST = "https://livec.baidu.com"
    // todo debug
    val host
        get() = if (DigitalRuntime.isDebugMode && !TextUtils.isEmpty(DigitalRuntime.debugHost)) (DigitalRuntime.debugHost) else System.getProperty("dh.cloud.host", RELEASE_HOST)
}
