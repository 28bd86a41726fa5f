package app.wechat

import android.content.Intent
import androidx.core.content.FileProvider
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/** Request helpers of the WeChat share. */
object InitParams {
    private const val WECHAT_PACKAGE = "com.tencent.mm"

    /**
     * WeChat 7.0.13 and later reads shared files only through a content URI: the app's FileProvider
     * URI of the file, readable by WeChat.
     */
    fun toSharePath(plugin: SharePlugin, file: File?): String? {
        file ?: return null
        val context = plugin.context
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        context.grantUriPermission(WECHAT_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri.toString()
    }

    /** Title and scene (0 session, 1 timeline, 2 favorite, as the SDK numbers them) from the call. */
    fun fillRequest(call: MethodCall, req: SendMessageToWX.Req, msg: WXMediaMessage) {
        msg.title = call.argument<String?>("title")
        req.scene = call.argument<Int?>("scene") ?: SendMessageToWX.Req.WXSceneSession
    }

    suspend fun sendRequest(result: MethodChannel.Result, req: SendMessageToWX.Req) = WxSendReqCoroutine(result, req).send()
}
