/*
 * Sends a prepared WeChat request and returns the SDK's result to Dart, null when no api exists.
 */
package app.wechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import io.flutter.plugin.common.MethodChannel

class WxSendReqCoroutine(
        private val result: MethodChannel.Result,
        private val req: SendMessageToWX.Req
) {

    suspend fun send() {
        val r = WxApiHolder.api?.sendReq(req)

        result.success(r)
    }
}
