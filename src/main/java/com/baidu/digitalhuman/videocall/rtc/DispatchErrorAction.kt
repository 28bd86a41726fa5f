/*
 * Deferred error dispatch. It logs every error field, stops the room's timeout check when the
 * error is fatal, then forwards the error to the room's downward event handler if one is set.
 */
package com.baidu.digitalhuman.videocall.rtc

import com.baidu.digitalhuman.DigitalRuntime
import com.baidu.digitalhuman.interfaces.DHConstants

internal class DispatchErrorAction(
    private val errorType: DHConstants.ErrorType,
    private val errorCode: String,
    private val errorMsg: String?,
    private val subErrorType: DHConstants.SubErrorType?,
    private val subErrorCode: Int,
    private val fatalError: Boolean,
    private val room: DHRTCVideoCallRoomImpl,
    private val errorResourceId: String?): () -> Unit {
    override fun invoke() {
        DigitalRuntime.log(
            "DigitalHumanVideoCall",
            "dispatchError: $errorType, $errorCode, $errorMsg, $subErrorType, $subErrorCode, $fatalError"
        )

        // Only fatal errors cancel the room's timeout check, so non-fatal errors leave it running.
        if (fatalError) {
            room.cancelTimeOutCheck()
        }

        room.downwardEventHandler?.onError(errorType, errorCode, errorMsg,
            subErrorType, subErrorCode.toString(), fatalError, errorResourceId)
    }
}
