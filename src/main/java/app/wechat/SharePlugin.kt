package app.wechat

import android.content.Context

/** What a share needs from the app: its context and where a Flutter asset lies in the APK's assets. */
class SharePlugin(val context: Context) {
    fun assetPathResolver(asset: String): String = "flutter_assets/$asset"
}
