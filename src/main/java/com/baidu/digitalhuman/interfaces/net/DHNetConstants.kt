package com.baidu.digitalhuman.interfaces.net

import android.text.TextUtils
import com.baidu.digitalhuman.DigitalRuntime

object DHNetConstants {

    /**
     * host uses this unless debug mode is on and the debug host is non-empty.
     */
    const val RELEASE_HOST = "https://livec.baidu.com"
    // todo debug
    val host
        get() = if (DigitalRuntime.isDebugMode && !TextUtils.isEmpty(DigitalRuntime.getDebugHost())) (DigitalRuntime.getDebugHost()) else RELEASE_HOST
}
