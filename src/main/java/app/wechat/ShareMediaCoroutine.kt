/*
 * Shares one media file to WeChat as a file message, driven by a Flutter method call. share()
 * reads the "source" map and picks a media source by its schema. It reads the bytes, writes them
 * to a uniquely named file in a fluwxSharedData cache folder, and points the WXFileObject at that
 * file. It then hands the request to InitParams, which fills it, sends it and answers the channel
 * result.
 */
package app.wechat

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import media.AssetMediaSource
import media.RawMediaSource
import java.io.File
import java.util.UUID

class ShareMediaCoroutine(
        private val call: MethodCall,
        private val plugin: SharePlugin,
        private val result: MethodChannel.Result
) {

    suspend fun share() {
        val obj = WXFileObject()
        val msg = WXMediaMessage()
        msg.mediaObject = obj

        val description = call.argument<String?>("description")
        msg.description = description

        val param = call.argument<Map<String, Any>>("source").orEmpty()

        // Missing keys fall back to a .jpeg suffix and schema 0, so an empty map lands in the else
        // branch with an empty string.
        val suffix = param["suffix"] as String? ?: ".jpeg"
        val sourceNumber = param["schema"] as? Int ?: 0
        val sourceValue = param["source"] as? String ?: ""

        // 1: asset, 2: file path, 3: raw bytes, anything else: the source string itself
        val source = when (sourceNumber) {
            1 -> {
                AssetMediaSource(plugin.assetPathResolver(sourceValue), suffix)
            }
            2 -> {
                RawMediaSource(File(sourceValue), suffix)
            }
            3 -> {
                // Schema 3 reads the same key as a byte array; sourceValue is empty then, because
                // that value is not a String.
                val bin = param["source"] as? ByteArray ?: ByteArray(0)
                RawMediaSource(bin, suffix)
            }
            else -> {
                RawMediaSource(sourceValue, suffix)
            }
        }

        val data = source.readBytes()
        val fileExt = source.fileExtension()

        // Returns null when filesDir is null; otherwise writes data on the IO dispatcher to
        // fluwxSharedData/<random UUID><fileExt> under filesDir, creating the folder first if it
        // is absent.
        suspend fun writeToSharedDir(filesDir: File?): File? {
            val shareDir = filesDir?.let {
                File("${it.absolutePath}${File.separator}fluwxSharedData")
            }?.let {
                if (!it.exists()) {
                    it.mkdirs()
                }
                it
            }
            val shareFile = shareDir?.let { dir ->
                val objectName = UUID.randomUUID().toString()
                val file = File(dir.absolutePath + File.separator + objectName + fileExt)
                file
            }
            shareFile?.apply {
                return withContext(Dispatchers.IO) {
                    writeBytes(data)
                    this@apply
                }
            }
            return null
        }

        // A null api counts as 0 and takes the first branch, which uses the absolute
        // external-cache path; at or above the threshold the internal cache file goes through
        // InitParams.toSharePath instead.
        if (WxApiHolder.api?.wxAppSupportAPI ?: 0 < 0x27000D00) {
            val sharedFilesDir = plugin.context.externalCacheDir
            val r = writeToSharedDir(sharedFilesDir)
            obj.filePath = r?.absolutePath

        } else {
            val sharedFilesDir = plugin.context.cacheDir

            val r = writeToSharedDir(sharedFilesDir)
            val clientPath = InitParams.toSharePath(plugin, r)
            obj.setFilePath(clientPath)
        }

        val req = SendMessageToWX.Req()
        InitParams.fillRequest(call, req, msg)

        req.message = msg

        InitParams.sendRequest(result, req)
    }


}
