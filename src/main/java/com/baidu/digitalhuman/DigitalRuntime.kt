/*
 * Holds global debug switches: isDebugMode gates both log output and whether debugHost can be
 * stored or read back.
 */
package com.baidu.digitalhuman

import android.text.TextUtils
import android.util.Log

object DigitalRuntime {
    var isDebugMode = false

    // 仅调试模式下生效，且只能设置一次
    var debugHost: String = ""
        get() {
            if (isDebugMode && !TextUtils.isEmpty(field)) {
                return field
            }
            return ""
        }
        set(value) {
            DigitalRuntime.log("debugHost", "原测试 host：$field")
            // isDebugMode must already be true when assigning; an earlier assignment is dropped
            // and leaves the field empty for a later one.
            if (isDebugMode && !TextUtils.isEmpty(value) && TextUtils.isEmpty(field)) {
                field = value
                DigitalRuntime.log("debugHost", "新测试 host：$field")
            }
        }

    fun log(tag: String? = "", msg: String?) {
        if (isDebugMode && msg != null) {
            Log.i("DigitalLog", "tag: $tag, msg: $msg")
        }
    }
}
