/*
 * Factory function object returning a newly constructed RemoteUserSet on each call.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.videocall.remote.RemoteUserSet

internal object NewRemoteUserSet : () -> RemoteUserSet {
    override fun invoke(): RemoteUserSet = RemoteUserSet()
}
