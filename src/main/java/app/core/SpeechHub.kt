package app.core

import D.h
import H0.t_2
import K0.g
import K0.k_2
import K0.l_2
import P.e_2
import X0.f
import X0.n_2
import X0.u_2
import Z1.T_2
import Z1.U_2
import Z1.V_2
import a2.i_2
import a2.j_2
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.baidu.speech.core.BDSCoreJniInterface
import com.baidu.speech.core.BDSMessage
import com.baidu.speech.core.BDSSDKLoader
import com.baidu.speech.utils.LogUtil
import com.baidu.speech.utils.analysis.AnalysisInterceptor
import f1.c_2
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.Socket
import java.net.URL
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import app.core.b_2
import org.json.JSONException
import org.json.JSONObject
import z1.d_2

/**
 * Multi-purpose holder: [kind] selects which role an instance plays, and the four
 * untyped slots below hold the state of that role.
 */
class SpeechHub(@JvmField val kind: Int) : B.a_2, u_2, U_2, t0.b_2, d_2 {

    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    @JvmField
    var tertiary: Any? = null

    @JvmField
    var extra: Any? = null

    companion object {
        @JvmField
        var instance: SpeechHub? = null

        const val DEFAULT_KIND = 0

        @JvmStatic
        fun getInstance(): SpeechHub? {
            // The second null check inside the lock stops two racing threads from each building a
            // hub. The shared hub gets a main-thread handler, the task map, a coordinator and a
            // pool of 10 threads.
            if (instance == null) {
                synchronized(SpeechHub::class.java) {
                    if (instance == null) {
                        val hub = SpeechHub(DEFAULT_KIND)
                        hub.extra = Handler(Looper.getMainLooper())
                        hub.primary = LinkedHashMap<Any, Any>()
                        hub.secondary = b_2(0)
                        hub.tertiary = Executors.newFixedThreadPool(10)
                        instance = hub
                    }
                }
            }
            return instance
        }
    }

    /**
     * Kind 10 keeps four providers. get() resolves all of them on every call, so each call builds
     * a new x0.i_2.
     */
    constructor(
        executorProvider: K1.a_2,
        storeProvider: K1.a_2,
        schedulerProvider: J.b_2,
        guardProvider: K1.a_2
    ) : this(10) {
        this.primary = executorProvider
        this.secondary = storeProvider
        this.tertiary = schedulerProvider
        this.extra = guardProvider
    }

    @Throws(IOException::class)
    constructor(socket: Socket) : this(6) {
        this.primary = socket
        this.secondary = AtomicInteger()
        this.tertiary = j_2(this)
        this.extra = i_2(this)
    }

    constructor() : this(8) {
        val libraryResolver = A0.a_2(28)
        val pathResolver = A0.a_2(27)
        this.primary = HashSet<Any>()
        this.secondary = libraryResolver
        this.tertiary = pathResolver
    }

    /**
     * Kind 7 keeps the algorithms saved in preferences in primary and secondary, and the requested
     * ones in tertiary and extra. Any name that is not a known constant makes valueOf throw.
     */
    constructor(preferences: SharedPreferences, map: Map<*, *>) : this(7) {
        this.primary = f1.a_2.valueOf(
            preferences.getString(
                "FlutterSecureSAlgorithmKey",
                "RSA_ECB_PKCS1Padding"
            )!!
        )
        this.secondary = c_2.valueOf(
            preferences.getString(
                "FlutterSecureSAlgorithmStorage",
                "AES_CBC_PKCS7Padding"
            )!!
        )
        var any = map["keyCipherAlgorithm"]
        val keyAlgorithm = f1.a_2.valueOf(if (any != null) any.toString() else "RSA_ECB_PKCS1Padding")
        // Fall back to the default algorithm when the requested one needs a newer SDK
        this.tertiary =
            if (keyAlgorithm.b > Build.VERSION.SDK_INT) f1.a_2.RSA_ECB_PKCS1Padding else keyAlgorithm
        any = map["storageCipherAlgorithm"]
        val storageAlgorithm = c_2.valueOf(if (any != null) any.toString() else "AES_CBC_PKCS7Padding")
        this.extra =
            if (storageAlgorithm.b > Build.VERSION.SDK_INT) c_2.AES_CBC_PKCS7Padding else storageAlgorithm
    }

    /**
     * Kind 1 needs the native library loaded and a core that initialises. Each failure throws with
     * its own message, so the object is never left half built.
     */
    @Throws(Exception::class)
    constructor(context: Context) : this(1) {
        this.extra = ""
        this.primary = context
        try {
            BDSSDKLoader.b()
        } catch (e: Exception) {
            LogUtil.f("DcsControl", e)
            throw Exception("Can not load so library")
        }
        val core = BDSSDKLoader.a(context, "DcsEventPostCore")
        this.tertiary = core
        if (core == null) {
            throw Exception("ASR core support is not linked in package")
        }
        if (!core.b()) {
            throw Exception("Failed initialize ASR Core native layer")
        }
        WeakReference(this)
    }

    /**
     * Kind 5 holds only the streaming parameters; c() fills the key, cipher and nonce prefix
     * later.
     */
    constructor(streaming: f) : this(5) {
        this.extra = streaming
    }

    override fun a(value: Serializable?) {
        this.primary = value
    }

    /**
     * Null and already registered listeners are ignored, so each listener is told once.
     */
    override fun b(listener: B.b_2?) {
        if (listener != null) {
            val listeners = primary as MutableList<B.b_2?>
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    /**
     * Synchronized with f(): both share the single key and Cipher held in primary and secondary,
     * and c() replaces them.
     */
    @Synchronized
    @Throws(GeneralSecurityException::class)
    override fun c(buffer: ByteBuffer, associatedData: ByteArray?) {
        // The header must be exactly as long as the streaming parameters' e() says, and its first
        // byte must repeat that same length. Any other input is rejected before any key work
        // starts.
        if (buffer.remaining() != (extra as f).e()) {
            throw InvalidAlgorithmParameterException("Invalid header length")
        }
        if (buffer.get().toInt() != (extra as f).e()) {
            throw GeneralSecurityException("Invalid ciphertext")
        }
        // A fresh 7-byte nonce prefix is read after the salt. It is kept in tertiary so that f()
        // can rebuild each segment's GCM parameters from it.
        this.tertiary = ByteArray(7)
        val salt = ByteArray((extra as f).a)
        buffer[salt]
        buffer[tertiary as ByteArray?]
        val streaming = extra as f
        val material = streaming.e
        val keySize = streaming.a
        // The AES key is derived from the streaming object's d and e fields, the per-stream salt
        // and the associated data, with length keySize. So the same material with a different salt
        // gives a different key.
        val keyBytes = b2.b_2.h(streaming.d, material, salt, associatedData, keySize)
        this.primary = SecretKeySpec(keyBytes, "AES")
        this.secondary = n_2.b.a.i("AES/GCM/NoPadding") as Cipher
    }

    override fun cancel() {
        (primary as Socket).close()
    }

    override fun d(name: String?, params: String?, data: ByteArray?) {
        if (P.b_2.l) {
            AnalysisInterceptor.c().e(name, params)
        }
        if (!TextUtils.isEmpty(name)) {
            // A stored exception makes mic.start notify every listener on the main thread first.
            // The list stays locked while the posts are queued.
            if ("mic.start" == name && (tertiary as Exception?) != null) {
                val listeners = primary as MutableList<B.b_2?>
                synchronized(listeners) {
                    val it = (primary as MutableList<B.b_2?>).iterator()
                    while (it.hasNext()) {
                        (this.extra as Handler).post(
                            t_2(
                                3,
                                this,
                                it.next(),
                                false
                            )
                        )
                    }
                }
            }
            val controller = secondary as J.b_2?
            if (controller != null) {
                controller.b = h(this, 0)
                try {
                    if (params != null && params != "") {
                        controller.c = JSONObject(params)
                    } else {
                        controller.c = JSONObject()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    controller.c = JSONObject()
                }
                val context = controller.d as Context
                val pattern: Pattern = P.h.a
                // Without the record permission an error is reported instead of touching the microphone
                if (context.checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    try {
                        val errorDesc = P.a_2.a(3001)
                        val errorJson = JSONObject()
                        try {
                            errorJson.put("error", 3)
                            errorJson.put("desc", errorDesc)
                            errorJson.put("sub_error", 3001)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val errorText = errorJson.toString()
                        (controller.b as h).onEvent("mic.started", errorText, null, 0, 0)
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (name == "mic.start") {
                    // Multi-speech is on only when the option is exactly 1; the audio source
                    // defaults to 1.
                    val multiSpeech = (controller.c as JSONObject).optInt("asr.enable-mutiply-speech", 0) == 1
                    val audioSource = (controller.c as JSONObject).optInt("audio.source", 1)
                    val listener = controller.b as h
                    val result: Int
                    // Only one E.d_2 server exists at a time. A second start leaves it running and
                    // reports code 13000.
                    if (E.d_2.c == null) {
                        try {
                            // The listener is set before the server is built, so the reports below
                            // always have a target.
                            E.d_2.d = listener
                            E.d_2.c = E.d_2(audioSource, null, -1L, multiSpeech)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        result = 1
                    } else {
                        result = 0
                    }
                    if (result == 1) {
                        E.d_2.d.onEvent(
                            "mic.started",
                            E.d_2.n(0, 0, "mic start succ!"), null, 0, 0
                        )
                    } else {
                        E.d_2.d.onEvent(
                            "mic.started",
                            E.d_2.n(
                                0,
                                13000,
                                "mic has started, no need start twice!"
                            ),
                            null,
                            0,
                            0
                        )
                    }
                    LogUtil.b("b", K0.a_2.g(result, "mic.start, ret="))
                } else if (name == "mic.stop") {
                    val server = E.d_2.c
                    val result: Int
                    // Results: 1 means closed and cleared; -1 means close failed and the server is
                    // kept; 0 means nothing was running. These map to codes 0, 13002 and 13001.
                    if (server != null) {
                        result = try {
                            server.close()
                            E.d_2.c = null
                            1
                        } catch (e: IOException) {
                            e.printStackTrace()
                            -1
                        }
                    } else {
                        result = 0
                    }
                    if (result == 1) {
                        E.d_2.d.onEvent(
                            "mic.stopped",
                            E.d_2.n(0, 0, "mic stop succ!"), null, 0, 0
                        )
                    } else if (result == -1) {
                        E.d_2.d.onEvent(
                            "mic.stopped",
                            E.d_2.n(-1, 13002, "mic stop fail!"),
                            null,
                            0,
                            0
                        )
                    } else {
                        E.d_2.d.onEvent(
                            "mic.stopped",
                            E.d_2.n(
                                0,
                                13001,
                                "mic hasn't started,no need stop!"
                            ), null, 0, 0
                        )
                    }
                    LogUtil.b("b", K0.a_2.g(result, "mic.stop, ret="))
                }
            }
        }
    }

    /**
     * Records a database error: the fixed code in secondary, then the message and details.
     */
    override fun e(message: String?, details: HashMap<*, *>?) {
        this.secondary = "sqlite_error"
        tertiary = message
        extra = details
    }

    @Synchronized
    @Throws(GeneralSecurityException::class)
    override fun f(ciphertext: ByteBuffer?, segmentIndex: Int, lastSegment: Boolean, plaintext: ByteBuffer?) {
        // Each segment gets its own GCM parameters from the nonce prefix, its index and the
        // last-segment flag. Mode 2 is Cipher.DECRYPT_MODE, so the shared cipher is re-initialised
        // on every call.
        val gcmSpec: GCMParameterSpec = f.i(tertiary as ByteArray?, segmentIndex, lastSegment)
        (secondary as Cipher).init(2, primary as SecretKeySpec?, gcmSpec)
        (secondary as Cipher).doFinal(ciphertext, plaintext)
    }

    @Throws(GeneralSecurityException::class)
    fun buildAead(): g {
        val parameters = primary as l_2?
            ?: throw GeneralSecurityException("Cannot build without parameters")
        val aesKey = secondary as O.g?
        if (aesKey != null) {
            val hmacKey = tertiary as O.g?
            if (hmacKey != null) {
                // Both key lengths must equal the sizes in the parameters exactly; shorter or
                // longer material is refused.
                if ((aesKey.b as Y0.a_2).a_4.size != parameters.b) {
                    throw GeneralSecurityException("AES key size mismatch")
                }
                if ((hmacKey.b as Y0.a_2).a_4.size != parameters.c) {
                    throw GeneralSecurityException("HMAC key size mismatch")
                }
                val variant = parameters.e
                val noIdVariant = k_2.j
                // A variant other than j needs an ID in extra, and variant j must have none. A
                // mismatch either way is rejected.
                if (variant != noIdVariant && (extra as Int?) == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                } else if (variant == noIdVariant && (extra as Int?) != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                } else {
                    if (variant == noIdVariant) {
                        Y0.a_2.a(ByteArray(0))
                    } else if (variant === k_2.i) {
                        // Variant i gives a 5-byte prefix: 0x00 then the ID as a big-endian int.
                        // For example, ID 0x01020304 gives 00 01 02 03 04.
                        Y0.a_2.a(
                            ByteBuffer.allocate(5).put(0.toByte())
                                .putInt((extra as Int)).array()
                        )
                    } else {
                        if (variant !== k_2.h) {
                            throw IllegalStateException("Unknown AesCtrHmacAeadParameters.Variant: " + parameters.e)
                        }
                        // Variant h uses the same layout with a leading 0x01, so the same ID gives
                        // 01 01 02 03 04.
                        Y0.a_2.a(
                            ByteBuffer.allocate(5).put(1.toByte())
                                .putInt((extra as Int)).array()
                        )
                    }
                    return g()
                }
            }
        }
        throw GeneralSecurityException("Cannot build without key material")
    }

    override fun get(): Any {
        val executor = (primary as K1.a_2).get() as Executor
        val store = (secondary as K1.a_2).get() as y0.d_2
        val scheduler = (tertiary as J.b_2).get() as x0.c_2
        val guard = (extra as K1.a_2).get() as z0.c_2
        return x0.i_2(executor, store, scheduler, guard)
    }

    override fun getSink(): T_2? {
        return extra as i_2
    }

    override fun getSource(): V_2? {
        return tertiary as j_2
    }

    @Throws(GeneralSecurityException::class)
    fun buildHmacParams(): R0.k_2 {
        val keySize = primary as Int?
        if (keySize == null) {
            throw GeneralSecurityException("key size is not set")
        }
        if ((secondary as Int?) == null) {
            throw GeneralSecurityException("tag size is not set")
        }
        if ((tertiary as R0.d_2?) == null) {
            throw GeneralSecurityException("hash type is not set")
        }
        if ((extra as R0.d_2?) == null) {
            throw GeneralSecurityException("variant is not set")
        }
        // Checks run in a fixed order: unset fields first, then key size of at least 16 bytes,
        // then tag size of at least 10 bytes. After that the tag may not exceed the digest length
        // of the hash: 20, 28, 32, 48 or 64 bytes.
        if (keySize < 16) {
            throw InvalidAlgorithmParameterException(
                String.format(
                    "Invalid key size in bytes %d; must be at least 16 bytes",
                    primary as Int?
                )
            )
        }
        val tagSize = secondary as Int
        val hashType = tertiary as R0.d_2
        if (tagSize < 10) {
            throw GeneralSecurityException(
                String.format(
                    "Invalid tag size in bytes %d; must be at least 10 bytes",
                    tagSize
                )
            )
        }
        if (hashType === R0.d_2.g) {
            if (tagSize > 20) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 20 bytes for SHA1",
                        tagSize
                    )
                )
            }
        } else if (hashType === R0.d_2.h) {
            if (tagSize > 28) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 28 bytes for SHA224",
                        tagSize
                    )
                )
            }
        } else if (hashType === R0.d_2.i) {
            if (tagSize > 32) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 32 bytes for SHA256",
                        tagSize
                    )
                )
            }
        } else if (hashType === R0.d_2.j) {
            if (tagSize > 48) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 48 bytes for SHA384",
                        tagSize
                    )
                )
            }
        } else {
            // A hash type outside the five handled ones is rejected, even when the tag size would
            // fit.
            if (hashType !== R0.d_2.k) {
                throw GeneralSecurityException("unknown hash type; must be SHA256, SHA384 or SHA512")
            }
            if (tagSize > 64) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 64 bytes for SHA512",
                        tagSize
                    )
                )
            }
        }
        // The constructor takes the variant (extra) before the hash type (tertiary), which is the
        // reverse of the slot order.
        return R0.k_2(primary as Int, secondary as Int, extra as R0.d_2, tertiary as R0.d_2)
    }

    fun startDownload(
        url: String?,
        directoryPath: String?,
        fileName: String?,
        looper: Looper?,
        callback: m0.a_2?
    ) {
        val activeLooper = looper ?: Looper.getMainLooper()
        val file = File(directoryPath)
        val request = c0.b_2()
        request.a = url
        request.b = fileName
        val handler = Handler(activeLooper)
        val delivery = k0.d_2()
        delivery.a = q.f(handler, 0)
        Log.d("RtcDownSo", "start down judge is downloading")
        if (url == null) {
            throw IllegalArgumentException("Tag can't be null!")
        } else {
            // Tasks are keyed by the decimal string of url.hashCode(). Two URLs with equal hash
            // codes therefore share one entry.
            val key = url.hashCode().toString()
            val tasks = primary as LinkedHashMap<String, q.d_2?>
            if (tasks.containsKey(key)) {
                val existing = tasks[key]
                // A task for the same tag in one of these states is left alone
                if (existing != null) {
                    val state = existing.g
                    // A task for the same key in any other state is overwritten by the new one
                    // below.
                    if (state == 101 || state == 102 || state == 103 || state == 104) {
                        return
                    }
                }
            }
            Log.d("RtcDownSo", "real start down ...")
            val options = O.c_2(16)
            options.b = delivery
            val progress = p.a_2()
            options.c = progress
            progress.f = callback
            val executor: Executor = tertiary as ExecutorService
            val coordinator = secondary as b_2
            val task = q.d_2()
            task.a = request
            task.b = options
            task.c = executor
            task.d = key
            task.e = coordinator
            task.f = this
            if (TextUtils.isEmpty(request.b)) {
                // Without a file name, the part after the last '/' is used. For example,
                // ".../so/libx.so" gives "libx.so". A URL with no '/' is used whole, since
                // lastIndexOf returns -1.
                request.b = url.substring(url.lastIndexOf("/") + 1, url.length)
            }
            val targetName = request.b.toString()
            val target = q.b_2()
            target.a = targetName
            target.b = file
            task.h = target
            task.i = LinkedList()
            // The task is stored and marked 101 before it is handed to the pool. A second call for
            // the same URL during the run therefore returns early.
            tasks[key] = task
            task.g = 101
            progress.a = 101
            // onStarted fires on the calling thread, before the executor runs the task.
            progress.f.onStarted()
            executor.execute(t_2(19, url, task))
        }
    }

    fun getNativeLibFile(context: Context): File {
        secondary as A0.a_2
        // On Android this maps to "libflutter.so". The file sits in the app-private directory that
        // getDir names "app_lib", opened in mode 0 (private).
        val mapLibraryName = System.mapLibraryName("flutter")
        val dir = context.getDir("lib", 0)
        val file = File(dir, mapLibraryName)
        return file
    }

    fun logFormatted(format: String, vararg args: Any?) {
        // Locale.US keeps number formatting the same on every device. The message is built even
        // when nothing is forwarded.
        val message = String.format(Locale.US, format, *args)
        if ((extra as androidx.media3.common.text.a_2?) != null) {
            FlutterJNI.a(message)
        }
    }

    fun postMessage(
        name: String?,
        params: String?
    ): A0.a_2? {
        // postMessage returns A0.a_2(3) when the core is not ready or rejects the message, and
        // null on success.
        val core = tertiary as BDSCoreJniInterface
        if (!core.b()) {
            return A0.a_2(3)
        }
        try {
            if (params != null && params != "") {
                this.secondary = JSONObject(params)
            } else {
                this.secondary = JSONObject()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            LogUtil.f("DcsControl", e)
            this.secondary = JSONObject()
        }
        if (core.b()) {
            val message = BDSMessage()
            message.a = name
            val context = primary as Context
            val network = P.h.b(context)
            if ("eventpost.start" == name) {
                val logArgs = arrayOf<Any?>(network)
                if (4 >= LogUtil.b) {
                    Log.i(
                        "[BDASR_LOG] DcsControl",
                        String.format("startLcService network state (0: not available) %d", *logArgs)
                    )
                    LogUtil.h(
                        "[BDASR_LOG] DcsControl",
                        String.format("startLcService network state (0: not available) %d", *logArgs)
                    )
                }
                message.b = HashMap()
                val pid = (secondary as JSONObject).optString("pid")
                // The server URL is kept in extra; its host is also published through P.b_2.c.
                this.extra = (secondary as JSONObject).optString(
                    "decoder-server.url",
                    "https://dueros-voice.baidu.com/dcs_event"
                )
                val uid = (secondary as JSONObject).optString("decoder-server.uid", e_2.b(context))
                val appKey = (secondary as JSONObject).optString("key", e_2.a(context))
                message.b.put("pdt.string", a.a_2.D(pid, "java.lang.String"))
                message.b.put("audio_sample_rate.int", a.a_2.y(16000))
                message.b.put("upl_param_key_url.string", a.a_2.D(extra as String, "java.lang.String"))
                val keySettings = secondary as JSONObject
                // The chunk key falls back to "key", then to an empty string.
                val chunkKey = keySettings.optString("decoder-server.key", keySettings.optString("key", ""))
                message.b.put("chunk_key.string", a.a_2.D(chunkKey, "java.lang.String"))
                val clientId = (secondary as JSONObject).optString("dumi_client_id")
                message.b.put("dumi_client_id.string", a.a_2.D(clientId, "java.lang.String"))
                val messageId = (secondary as JSONObject).optString("messageId")
                message.b.put("messageId.string", a.a_2.D(messageId, "java.lang.String"))
                val videoInfo = (secondary as JSONObject).optString("video_info")
                message.b.put("video_info.string", a.a_2.D(videoInfo, "java.lang.String"))
                try {
                    P.b_2.c = URL(extra as String).host
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    LogUtil.f("DcsControl", e)
                }
                val agentSettings = secondary as JSONObject
                val agentUrl = agentSettings.optString(
                    "decoder-server.agent.url",
                    agentSettings.optString("agent.url", "")
                )
                P.b_2.d = agentUrl
                // The uid is passed to the stats object only while P.b_2.e is below 3.
                if (P.b_2.e < 3) {
                    val stats = I.a_2.b()
                    LogUtil.e("a", "cuid = $uid")
                    stats.e = uid
                    I.a_2.b().e(context)
                }
                if (agentUrl !== "") {
                    message.b.put("asr_param_key_server_agent_url.string", a.a_2.D(agentUrl, "java.lang.String"))
                }
                val logLevel = (secondary as JSONObject).optInt("log_level", -1)
                if (logLevel != -1) {
                    message.b.put("common_param_key_debug_log_level.int", a.a_2.y(logLevel))
                }
                message.b.put("uid.string", a.a_2.D(uid, "java.lang.String"))
                // Without "decoder-server.glb", each start message gets a new random serial
                // number.
                val serialNumber = (secondary as JSONObject).optString("decoder-server.glb", UUID.randomUUID().toString())
                message.b.put("sn.string", a.a_2.D(serialNumber, "java.lang.String"))
                message.b.put("asr_param_key_app.string", a.a_2.D(appKey, "java.lang.String"))
                val platform = P.g.e(context)
                message.b.put("platform.string", a.a_2.D(platform, "java.lang.String"))
                message.b.put("ver.string", a.a_2.D("4.8.3.300", "java.lang.String"))
                message.b.put("net.int", a.a_2.y(network))
                val dcsData = (secondary as JSONObject).optString("dcs_data")
                message.b.put("dcs_data.string", a.a_2.D(dcsData, "java.lang.String"))
                val chunkParam = (secondary as JSONObject).optString("dcs_data_pam")
                message.b.put("chunk_param.string", a.a_2.D(chunkParam, "java.lang.String"))
                val maxDataLength = (secondary as JSONObject).optInt("max_data_len", -1)
                // A non-positive length on start uses the shared default but does not change it.
                message.b.put("dcs_data_len.int", a.a_2.y(if (maxDataLength <= 0) b2.b_2.b else maxDataLength))
            }
            if ("eventpost.data" == name) {
                message.b = HashMap()
                val messageId = (secondary as JSONObject).optString("messageId")
                message.b.put("messageId.string", a.a_2.D(messageId, "java.lang.String"))
                message.b.put("net.int", a.a_2.y(network))
                val dcsData = (secondary as JSONObject).optString("dcs_data")
                message.b.put("dcs_data.string", a.a_2.D(dcsData, "java.lang.String"))
                val maxDataLength = (secondary as JSONObject).optInt("max_data_len", -1)
                message.b.put("dcs_data_len.int", a.a_2.y(if (maxDataLength > 0) maxDataLength else b2.b_2.b))
                // A positive length from the caller becomes the new default
                if (maxDataLength > 0) {
                    b2.b_2.b = maxDataLength
                }
            }
            LogUtil.e("DcsControl", "postMessage this:", toString(), ", name:", message.a)
            if (core.c(message) != 0) {
                return A0.a_2(3)
            }
        }
        return null
    }

    override fun toString(): String {
        return when (kind) {
            6 -> (primary as Socket).toString()
            else -> {
                super.toString()
            }
        }
    }
}
