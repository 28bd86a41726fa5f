/*
 * Copies the aec.mdl asset into app-private storage on a worker thread, then configures
 * SpeechUtils and initialises AsrManager with the pid and device id. Concurrent init calls share
 * one load: callbacks queue under the object's lock, only the first caller starts the thread, and
 * the main-thread handler delivers the result to every queued callback. After a success later
 * calls answer at once; after a failure the next call starts a fresh load.
 */
package com.baidu.digitalhuman.amu

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import speech.asr.AsrManager
import speech.asr.InitParams
import com.baidu.digitalhuman.interfaces.model.DHAsrParams
import com.baidu.speech.utils.LogUtil
import core.KeyData
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import app.speechutil.SpeechUtils

/**
 * ACE 资源加载封装类
 */
object AMUAsrAceManager {

    // Main 线程任务处理
    private val mainHandler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        Log.i("DigitalLog", "AMUAsrManager 任务处理结束，${msg.what == LOAD_SUCCESS}")
        // Flags and queue are updated and snapshotted under the same lock init uses, so a callback
        // added meanwhile is either in this batch or handled by init afresh; callbacks then run
        // outside the lock.
        val callbacks = synchronized(AMUAsrAceManager) {
            // Only success is remembered; a failure leaves initSuccess false so the next init
            // retries.
            if (msg.what == LOAD_SUCCESS) initSuccess = true
            loadingState = false
            aceCallbackList.toList().also { aceCallbackList.clear() }
        }
        when (msg.what) {
            LOAD_SUCCESS -> {
                for (aceCallback in callbacks) {
                    aceCallback.onSuccess()
                }
            }
            LOAD_FAIL -> {
                for (aceCallback in callbacks) {
                    aceCallback.onFail()
                }
            }
        }
        // Returning true marks the message as handled by this callback.
        true
    })

    private const val LOAD_SUCCESS = 1

    private const val LOAD_FAIL = 2

    // ACE 资源加载回调封装
    interface AceInitCallback {
        fun onSuccess()

        fun onFail()
    }

    // ACE 资源加载回调集合
    private var aceCallbackList: MutableList<AceInitCallback> = mutableListOf()

    // ACE 资源加载状态
    @Volatile
    private var initSuccess = false

    @Volatile
    private var loadingState = false

    /**
     * 初始化 ACE 资源
     * @param context context
     * @param debugMode 调试模式，开启 SDK 日志
     * @param params 上层传的入参信息
     * @param callback 资源加载回调
     */
    fun init(context: Context, debugMode: Boolean, params: DHAsrParams, callback: AceInitCallback) {
        Log.i("DigitalLog", "AMUAsrManager init $initSuccess, loadingState: $loadingState")

        synchronized(this) {
            // Already loaded: the callback is answered synchronously on the caller's thread
            // without being queued.
            if (initSuccess) {
                callback.onSuccess()
                return
            }

            aceCallbackList.add(callback)

            // 正在加载中，等待加载结果回调
            if (loadingState) {
                return
            }

            // Only the first caller since the last result gets here and starts the single worker
            // thread.
            loadingState = true
        }

        // 初始化 ASR-ACE 资源
        Thread {
            // 将 assets 下的 ACE 模型文件拷贝到私有目录
            var `is`: InputStream? = null
            var os: FileOutputStream? = null
            var modelPath = ""
            try {
                // 处理 model，准备文件
                val modelDir = File(context.filesDir, "hbx_digital_ace")
                modelDir.delete()
                modelDir.mkdirs()
                val dest = File(modelDir, "aec.mdl")
                os = FileOutputStream(dest)
                `is` = context.assets.open("aec.mdl")

                var count: Int
                val buffer = ByteArray(1024)

                // read returns -1 at end of stream, ending the loop; e.g. a 2500-byte asset is
                // written as 1024, 1024 and 452 bytes.
                while (`is`.read(buffer).also { count = it } > 0) {
                    os.write(buffer, 0, count)
                }
                os.flush()

                modelPath = dest.absolutePath
                Log.i("DigitalLog", "AMUAsrManager 文件处理完成，开始初始化 SDK")

                // 处理 model，完成 ASR -初始化
                val initData = KeyData(1)
                initData.keyMap = HashMap<String, String>().apply {
                    put("pid", params.pid)
                    put("device_id", params.deviceId ?: "")

                    // Debug mode raises the speech SDK log level both in the init keys and in
                    // LogUtil.
                    if (debugMode) {
                        put("log_level", "2")
                        LogUtil.b = 2
                    }
                }

                // 其它关联初始化
                SpeechUtils.aecModelPath = modelPath
                SpeechUtils.enableAec = true

                // 启动实例化
                AsrManager.init(context, InitParams(initData))

                // 发主线程呈现加载成功
                mainHandler.sendEmptyMessage(LOAD_SUCCESS)
            } catch (t: Throwable) {
                Log.i("DigitalLog", "AMUAsrManager Throwable: ${t.message}")
                // 发主线程呈现加载失败
                mainHandler.sendEmptyMessage(LOAD_FAIL)
            } finally {
                // Streams are closed whether the copy succeeded or failed.
                `is`?.close()
                os?.close()
            }
        }.start()
    }
}
