/*
 * Receives the result of a quit-room request for the given room name. A response is logged with
 * its errno and message, while a network error is ignored without logging.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.net.DHNetResult
import com.baidu.digitalhuman.net.NetError
import com.baidu.digitalhuman.net.OnDataLoaded

class QuitRoomCallback(private val roomName: String): OnDataLoaded<DHNetResult> {
    override fun onDataLoaded(data: DHNetResult) {
        DigitalRuntime.log("DigitalHumanVideoCall", "quitRoom: $roomName, result: ${data.errno}, ${data.errorMsg}")
    }

    override fun onError(error: NetError) {
        return
    }
}
