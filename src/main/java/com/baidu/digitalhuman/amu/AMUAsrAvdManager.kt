/*
 * Copies the vad.pkg asset into app-private storage on a worker thread and hands its absolute path
 * to callers. Concurrent init calls queue their callbacks under the object's lock and only the
 * first starts the copy; the main-thread handler then drains the queue. A stored path marks
 * success and is returned at once on later calls, while a failure leaves it null so the next call
 * retries.
 */
package com.baidu.digitalhuman.amu

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.baidu.digitalhuman.interfaces.model.DHAsrParams
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * VAD 资源加载封装类
 */
object AMUAsrAvdManager {

    // Main 线程任务处理
    private val mainHandler = Handler(
        Looper.getMainLooper(),
        Handler.Callback { msg ->
            Log.i("DigitalLog", "AMUAsrAvdManager 任务处理结束，${msg.what == LOAD_SUCCESS}")
            // Inside the lambda this is the enclosing object, so this shares init's lock; the
            // queue is drained and loadingState cleared before callbacks run outside it.
            val callbacks = synchronized(this) {
                val pending = aceCallbackList.toList()
                aceCallbackList.clear()
                loadingState = false
                pending
            }
            when (msg.what) {
                LOAD_SUCCESS -> {
                    for (aceCallback in callbacks) {
                        // Success is judged by the stored path, which the worker sets before
                        // posting LOAD_SUCCESS; an empty path turns success into onFail.
                        if (!TextUtils.isEmpty(vadPkgPath)) {
                            aceCallback.onSuccess(vadPkgPath ?: "")
                        } else {
                            aceCallback.onFail()
                        }
                    }
                }
                LOAD_FAIL -> {
                    for (aceCallback in callbacks) {
                        aceCallback.onFail()
                    }
                }
            }
            true
        }
    )

    private const val LOAD_SUCCESS = 1

    private const val LOAD_FAIL = 2

    // VAD 资源加载回调封装
    interface VadInitCallback {
        fun onSuccess(vadPkgPath: String)

        fun onFail()
    }

    // VAD 资源加载回调集合
    private var aceCallbackList: MutableList<VadInitCallback> = mutableListOf()

    // VAD 资源路径
    @Volatile
    private var vadPkgPath: String? = null

    // VAD 资源加载状态
    @Volatile
    private var loadingState = false

    /**
     * 初始化 VAD 资源
     * @param context context
     * @param params 上层传的入参信息
     * @param callback 资源加载回调
     */
    fun init(context: Context, params: DHAsrParams, callback: VadInitCallback) {
        Log.i("DigitalLog", "AMUAsrAvdManager vadPath $vadPkgPath, loadingState: $loadingState")

        // Fast path read outside the lock: once a path is stored the callback gets it immediately
        // on the caller's thread.
        if (!TextUtils.isEmpty(vadPkgPath)) {
            callback.onSuccess(vadPkgPath ?: "")
            return
        }

        synchronized(this) {
            aceCallbackList.add(callback)

            // 正在加载中，等待加载结果回调
            if (loadingState) {
                return
            }

            // Only the first caller since the last result reaches here and starts the worker.
            loadingState = true
        }
        Thread {
            // 将 assets 下的 VAD 模型文件拷贝到私有目录
            var `is`: InputStream? = null
            var os: FileOutputStream? = null
            try {
                // 处理 model，准备文件
                val modelDir = File(context.filesDir, "hbx_digital_vad")
                modelDir.delete()
                modelDir.mkdirs()
                val dest = File(modelDir, "vad.pkg")
                os = FileOutputStream(dest)
                `is` = context.assets.open("vad.pkg")

                var count: Int
                val buffer = ByteArray(1024)

                // The loop ends when read returns -1, copying in 1024-byte chunks.
                while (`is`.read(buffer).also { count = it } > 0) {
                    os.write(buffer, 0, count)
                }
                os.flush()

                Log.i("DigitalLog", "AMUAsrAvdManager vad 文件处理完成")

                // Set only after the full copy and flush, and before the success message is
                // posted, so the handler finds it.
                vadPkgPath = dest.absolutePath

                // 发主线程呈现加载成功
                mainHandler.sendEmptyMessage(LOAD_SUCCESS)
            } catch (t: Throwable) {
                // A failure leaves vadPkgPath unset, so a later init retries the copy.
                Log.i("DigitalLog", "AMUAsrAvdManager Throwable: ${t.message}")
                // 发主线程呈现加载失败
                mainHandler.sendEmptyMessage(LOAD_FAIL)
            } finally {
                `is`?.close()
                os?.close()
            }
        }.start()
    }
}
