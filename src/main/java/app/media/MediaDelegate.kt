/*
 * Acts as an adapter whose behaviour depends on what the caller stored in delegate. Each method
 * casts delegate to the type it needs, such as an input stream, a string map, an executor, a
 * suspend block, a camera capturer, a billing activity or an Application, so an instance must be
 * built with the matching object, and a mismatch throws ClassCastException. Audio reads go through
 * readAudio and end with release; both share the static recorder when no stream is held. Camera
 * session callbacks lock the capturer's monitor and act only for the current session, while the id
 * callbacks fall back through several stored device ids.
 */
package app.media

import android.app.Application
import android.media.AudioRecord
import android.os.IBinder
import android.os.RemoteException
import android.provider.Settings
import android.text.TextUtils
import aec.AecInstance
import app.audio.SharedRecordInputStream
import app.oaid.IdCallback
import app.oaid.IdFailure
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.android.billingclient.api.ProxyBillingActivityV2
import com.baidu.speech.aec.AECJni
import com.baidu.speech.utils.LogUtil
import com.google.android.gms.internal.play_billing.zzc
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Arrays
import java.util.HashMap
import java.util.Locale
import java.util.StringTokenizer
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.coroutineContext
import kotlin.jvm.functions.Function2
import runner.TaskRunnable
import t.w_2
import app.flow.SafeCollector
import app.util.concatIntString
import com.quavito.Logging
import com.quavito.VideoFrame
import futures.DispatchTask
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import progress.DownloadState

class MediaDelegate : Flow<Any?>, ActivityResultCallback<ActivityResult>, IdCallback, n0.m_2 {
    companion object {
        var instance: MediaDelegate? = null
        /**
         * Shared by every instance: readAudio reads from it, and release frees and clears it,
         * whenever an instance's delegate is null.
         */
        @JvmField
        var recorder: AudioRecord? = null
    }

    /**
     * Set once by a constructor; the no-argument constructor leaves it null, which readAudio and
     * release take to mean that the shared recorder is used.
     */
    @JvmField
    var delegate: Any? = null

    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    /**
     * A one-parameter suspend lambda compiles to a Function2 that also takes the continuation, so
     * a block stored here can later be cast back to a suspend (Any?) -> Unit in collect.
     */
    constructor(function: Function2<*, *, *>) {
        this.delegate = function
    }

    constructor()

    /** Closes the input stream or the shared recorder, then frees the resampler and the echo canceller. */
    @Throws(IOException::class)
    fun release() {
        // A null delegate selects the recorder path; a non-null delegate that is not an
        // InputStream throws here before anything is freed.
        val stream = delegate as InputStream?
        if (stream != null) {
            stream.close()
        } else {
            // The static is cleared only after release succeeds, so a failing release leaves it
            // set and the next call tries again.
            val record = recorder
            if (record != null) {
                try {
                    record.release()
                    recorder = null
                } catch (e: Exception) {
                    LogUtil.c("d", "AudioRecord closing Exception")
                    e.printStackTrace()
                }
            }
        }
        // The resampler and the echo canceller are freed on both paths, whether a stream or the
        // recorder was closed.
        val resampleManager = SharedRecordInputStream.mResampleManager
        resampleManager?.release()
        run {
            val engine = AecInstance.instance
            // The check on engine.initialized and the free happen under the engine's lock, so only one
            // caller frees it. The handle is zeroed after freeing, so a second release skips
            // AECJni.free.
            synchronized(engine) {
                if (engine.initialized) {
                    LogUtil.e("c", "[free]hasInit = " + engine.initialized)
                    engine.writeDebugInfo("free:" + System.currentTimeMillis() + "\n")
                    Arrays.fill(engine.energyInfo, 0.0f)
                    // If AECJni.free throws, neither aecHandle nor initialized is reset, so a
                    // later release attempts the free again.
                    try {
                        val handle = engine.aecHandle
                        if (handle != 0L) {
                            AECJni.free(handle)
                            engine.aecHandle = 0L
                        }
                        engine.initialized = false
                    } catch (e: Exception) {
                        LogUtil.c("c", "[free] Exception: " + e.toString())
                    }
                }
            }
        }
    }

    /** Maps every token after the first on a line, in lower case, to the line's first token. */
    fun loadTokenMap(inputStream: InputStream) {
        // The reader wraps the stream without closing it, so the caller still has to close
        // inputStream.
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        while (true) {
            val nextLine = bufferedReader.readLine() ?: break
            val trim = nextLine.trim { it <= ' ' }
            // Lines starting with # and blank lines are skipped, and a line with a single token
            // adds nothing.
            if (!trim.startsWith("#") && trim.length != 0) {
                val stringTokenizer = StringTokenizer(trim, " \t")
                if (stringTokenizer.countTokens() <= 1) {
                    continue
                }
                val nextToken = stringTokenizer.nextToken()
                // Example: the line "cat Feline KITTY" maps "feline" and "kitty" to "cat"; a later
                // line using the same key overwrites the earlier value.
                while (stringTokenizer.hasMoreTokens()) {
                    val nextToken2 = stringTokenizer.nextToken()
                    (delegate as HashMap<String, String>)[nextToken2.lowercase(Locale.getDefault())] =
                        nextToken
                    nextToken2.lowercase(Locale.getDefault())
                }
            }
        }
    }

    @Throws(RemoteException::class)
    override fun c(binder: IBinder): String? {
        // Callers only ever see IdFailure or RemoteException. Any other exception is wrapped in IdFailure.
        return try {
            (delegate as n0.p_2).b(binder)
        } catch (e: IdFailure) {
            throw e
        } catch (e: RemoteException) {
            throw e
        } catch (e: Exception) {
            throw IdFailure(e)
        }
    }

    /** Runs the stored block against a checked collector and always releases it afterwards. */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            (delegate as suspend (Any?) -> Unit).invoke(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    fun onSessionClosed(session: t.c_2) {
        (delegate as w_2).b()
        // Every session callback calls b() first and then locks on n, so these callbacks run one
        // at a time under the same monitor.
        synchronized((delegate as w_2).n) {
            val capturer = (delegate as w_2)
            // A close is accepted from the session in p, or from any session when p is already
            // null; any other close is only logged.
            if (session === capturer.p || capturer.p == null) {
                (delegate as w_2).b.onCameraClosed()
            } else {
                Logging.w("CameraCapturer", "onCameraClosed from another session.")
            }
        }
    }

    /**
     * Unlike onSessionClosed, a null p is not a match here, so a disconnect with no session held
     * is logged rather than forwarded; after forwarding, f() runs.
     */
    fun onSessionDisconnected(session: t.c_2) {
        (delegate as w_2).b()
        synchronized((delegate as w_2).n) {
            val capturer = (delegate as w_2)
            if (session === capturer.p) {
                (delegate as w_2).b.onCameraDisconnected()
                (delegate as w_2).f()
            } else {
                Logging.w("CameraCapturer", "onCameraDisconnected from another session.")
            }
        }
    }

    /**
     * Sets d before reporting the error and then runs f() as a disconnect does; onFrameReceived
     * clears d on the next frame from the matching session.
     */
    fun onSessionError(session: t.c_2, str: String?) {
        (delegate as w_2).b()
        synchronized((delegate as w_2).n) {
            val capturer = (delegate as w_2)
            if (session === capturer.p) {
                (delegate as w_2).d = true
                (delegate as w_2).b.onCameraError(str)
                (delegate as w_2).f()
            } else {
                Logging.w("CameraCapturer", "onCameraError from another session: $str")
            }
        }
    }

    fun onSessionOpening() {
        (delegate as w_2).b()
        synchronized((delegate as w_2).n) {
            val capturer = (delegate as w_2)
            // Opening is reported only while p is null, passing q and the value a.c(q); if a
            // session is already held, the event is logged and dropped.
            if (capturer.p == null) {
                (delegate as w_2).b.onCameraOpening(
                    (delegate as w_2).q,
                    (delegate as w_2).a.c(
                        (delegate as w_2).q
                    )
                )
            } else {
                Logging.w("CameraCapturer", "onCameraOpening while session was open.")
            }
        }
    }

    fun onFrameReceived(session: t.c_2, frame: VideoFrame) {
        (delegate as w_2).b()
        synchronized((delegate as w_2).n) {
            val capturer = (delegate as w_2)
            if (session === capturer.p) {
                val capturer2 = (delegate as w_2)
                if (capturer2.d) {
                    (delegate as w_2).d = false
                }
                val capturer3 = (delegate as w_2)
                // x is set after the first call, so onFirstFrameAvailable fires once and later
                // frames skip it.
                if (!capturer3.x) {
                    (delegate as w_2).b.onFirstFrameAvailable()
                    (delegate as w_2).x = true
                }
                val orientationMonitor = (delegate as w_2).w
                // The thread check runs after the first-frame step, so a frame on the wrong thread
                // can still clear d and set x before IllegalStateException is thrown; the counter
                // and onFrameCaptured are then skipped.
                if (Thread.currentThread() != orientationMonitor.a.looper.thread) {
                    throw IllegalStateException("Wrong thread")
                }
                orientationMonitor.c++
                (delegate as w_2).k.onFrameCaptured(frame)
            } else {
                Logging.w("CameraCapturer", "onFrameCaptured from another session.")
            }
        }
    }

    /**
     * Each task is wrapped in TaskRunnable before it is handed to the executor held in delegate.
     */
    fun submitTask(task: Runnable) {
        (delegate as Executor).execute(TaskRunnable(task))
    }

    /** Delivers a download's state to its listener through the executor in delegate (DispatchTask kind 20). */
    fun onStateChanged(state: DownloadState) {
        (delegate as Executor).execute(DispatchTask(state))
    }

    @Throws(IOException::class)
    fun readAudio(buffer: ByteArray): Int {
        val stream = delegate as InputStream?
        if (stream == null) {
            // The whole buffer is offered to the recorder. A null recorder makes !! throw inside
            // the try, so it also surfaces as an IOException.
            val read = try {
                recorder!!.read(buffer, 0, buffer.size)
            } catch (e: Exception) {
                throw IOException("recorder error #" + e.message)
            }
            // AudioRecord.read reports failures as negative codes, for example
            // ERROR_INVALID_OPERATION (-3), which become an IOException carrying the code; a count
            // of 0 is returned as is.
            if (read < 0) {
                throw IOException(concatIntString(read, "recorder error #"))
            }
            return read
        } else {
            // A stream returns -1 at end of data, whereas the recorder path never returns a
            // negative count.
            return stream.read(buffer)
        }
    }

    override fun onActivityResult(result: ActivityResult) {
        // Sends the billing response code and the result's extras to activity.e when it is not
        // null, then finishes the activity in every case.
        val activity = delegate as ProxyBillingActivityV2
        val activityResult = result
        val data = activityResult.data
        val responseCodeFromIntent = zzc.zzh(data, "ProxyBillingActivityV2").a
        val receiver = activity.e
        receiver?.send(responseCodeFromIntent, data?.extras)
        // -1 is Activity.RESULT_OK. A cancelled dialog (resultCode 0) is logged even with response
        // code 0, and an OK result is logged when the code is non-zero.
        if (activityResult.resultCode != -1 || responseCodeFromIntent != 0) {
            zzc.zzn(
                "ProxyBillingActivityV2",
                "External offer dialog finished with resultCode: " + activityResult.resultCode + " and billing's responseCode: " + responseCodeFromIntent
            )
        }
        activity.finish()
    }

    override fun onOAIDGetComplete(result: String?) {
        // Only a null or empty result is acted on, by running the same fallback as a failed
        // lookup; a non-empty id is not stored here.
        if (TextUtils.isEmpty(result)) {
            onOAIDGetError(IdFailure("OAID is empty"))
        }
    }

    /** Falls back to a stored UUID, creating and saving one when no usable device id is found. */
    override fun onOAIDGetError(error: Exception?) {
        var deviceId: String?
        val application = delegate as Application
        val string = Settings.Secure.getString(application.contentResolver, "android_id")
        // A null android_id, or this one listed value, is treated as no id.
        if (string == null || "9774d56d682e549c" == string) {
            deviceId = ""
        } else {
            deviceId = string
        }
        // When there is no usable android_id, the fallbacks run in order: the GUID_uuid system
        // setting, the first line of the file from b2.b_2.q, the "uuid" preference, and finally a
        // new random UUID.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.System.getString(application.contentResolver, "GUID_uuid")
            if (TextUtils.isEmpty(deviceId)) {
                val file = b2.b_2.q(application)
                if (file != null) {
                    // Any failure to read the file gives an empty id, so the next fallback is
                    // tried; an empty file (readLine returns null) counts as empty too.
                    deviceId = try {
                        val bufferedReader = BufferedReader(FileReader(file))
                        // If readLine throws, the reader is closed and any close error is attached
                        // as suppressed before the error is rethrown to the outer catch.
                        val line = try {
                            bufferedReader.readLine()
                        } catch (th: Throwable) {
                            try {
                                bufferedReader.close()
                            } catch (closeError: Throwable) {
                                th.addSuppressed(closeError)
                            }
                            throw th
                        }
                        try {
                            bufferedReader.close()
                        } catch (ignored: Exception) {
                        }
                        line
                    } catch (e: Exception) {
                        ""
                    }
                } else {
                    deviceId = ""
                }
            }
            if (TextUtils.isEmpty(deviceId)) {
                // Mode 0 is Context.MODE_PRIVATE; the same preference file and key are written
                // below when a new UUID is made.
                deviceId = application.getSharedPreferences("GUID", 0).getString("uuid", "")
            }
            if (TextUtils.isEmpty(deviceId)) {
                // A new UUID is saved to each store that accepts it: preferences, the system
                // setting when write permission is granted, and the file. A later call can then
                // find it at an earlier step.
                deviceId = UUID.randomUUID().toString()
                application.getSharedPreferences("GUID", 0).edit().putString("uuid", deviceId)
                    .apply()
                if (Settings.System.canWrite(application)) {
                    try {
                        Settings.System.putString(
                            application.contentResolver,
                            "GUID_uuid",
                            deviceId
                        )
                    } catch (ignored: Exception) {
                    }
                }
                val f = b2.b_2.q(application)
                if (f != null) {
                    try {
                        // use closes the writer whether or not writing throws, and any failure is
                        // swallowed.
                        BufferedWriter(FileWriter(f)).use { bufferedWriter ->
                            if (!f.exists()) {
                                f.createNewFile()
                            }
                            bufferedWriter.write(deviceId)
                            bufferedWriter.flush()
                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }
}
