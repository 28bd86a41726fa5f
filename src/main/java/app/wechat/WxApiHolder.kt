package app.wechat

import android.content.Context
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/** The app's WeChat API, made by registerApp; null until then. */
object WxApiHolder {
    @Volatile
    var api: IWXAPI? = null
        private set

    /** Creates the API (checking WeChat's signature) and registers the app id with WeChat. */
    fun registerApp(context: Context, appId: String): Boolean {
        val created = WXAPIFactory.createWXAPI(context.applicationContext, appId)
        api = created
        return created.registerApp(appId)
    }
}
