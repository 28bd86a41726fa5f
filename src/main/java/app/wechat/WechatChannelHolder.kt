package app.wechat

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory
import com.tencent.mm.opensdk.diffdev.OAuthErrCode
import com.tencent.mm.opensdk.diffdev.OAuthListener
import io.flutter.plugin.common.MethodChannel

class WechatChannelHolder(private val methodChannel: MethodChannel) {
  /**
   * Created on first use.
   */
  private val qrCodeLogin by lazy { DiffDevOAuthFactory.getDiffDevOAuth() }

  // Forwards QR code login events to the Dart side.
  private val qrCodeLoginListener by lazy {
    object : OAuthListener {
      override fun onAuthGotQrcode(qrcodeImgPath: String?, imgBuf: ByteArray?) {
        // The image path is dropped. Dart receives only the bytes, which may be null, and errCode
        // is always 0 here.
        methodChannel.invokeMethod("onAuthGotQRCode", mapOf("errCode" to 0, "qrCode" to imgBuf))
      }

      override fun onQrcodeScanned() {
        methodChannel.invokeMethod("onQRCodeScanned", mapOf("errCode" to 0))
      }

      /**
       * errCode is sent as the SDK's numeric code. authCode is nullable and passed through as is.
       */
      override fun onAuthFinish(errCode: OAuthErrCode, authCode: String?) {
        methodChannel.invokeMethod(
          "onAuthByQRCodeFinished",
          mapOf("errCode" to errCode.code, "authCode" to authCode),
        )
      }
    }
  }

  /**
   * Starts a QR code login: the SDK fetches the QR code from WeChat's server and reports to the
   * listener above. False when the SDK refuses the arguments.
   */
  fun authByQRCode(appId: String?, scope: String?, nonceStr: String?, timeStamp: String?, signature: String?): Boolean =
    qrCodeLogin.auth(appId, scope, nonceStr, timeStamp, signature, qrCodeLoginListener)

  fun stopAuthByQRCode(): Boolean = qrCodeLogin.stopAuth()
}
