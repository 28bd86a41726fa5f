/*
 * Implements several unrelated services in one class: each constructor fixes kind and fills the
 * four untyped slots with its role's state, for example a shared download manager (kind 0, from
 * getInstance), a native event poster (kind 1), a streaming AES-GCM segment decrypter (kind 5), an
 * okio view of a Socket (kind 6), secure-storage cipher choices (kind 7) and a WorkInitializer
 * provider (kind 10). Methods read the slots by casting them to the types their role stored, so a
 * method that reads a slot needs an instance of the kind that filled it. Order matters: init runs
 * before decryptSegment, and the builders run after the caller fills the slots.
 */
package app.core

import event.EventForwarder as h
import futures.DispatchTask as t_2
import app.util.AesCtrHmacAeadKey as g
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters.Variant as k_2
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters as l_2
import app.speechutil.AppIdentity as e_2
import streaming.GcmHkdfParams as f
import com.google.crypto.tink.subtle.EngineFactory
import com.google.crypto.tink.subtle.StreamSegmentDecrypter as u_2
import okio.Sink as T_2
import app.core.StreamSocket as U_2
import okio.Source as V_2
import okio.sink
import okio.source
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
import solteto.SoltetoManager
import app.store.KeyCipherAlgorithm
import app.store.StorageCipherAlgorithm as c_2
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
import app.audio.MultiSourceInputStream
import app.media.MediaDelegate
import app.speechutil.ArrayUtil
import app.speechutil.ErrorCodes
import app.speechutil.SpeechUtils
import app.util.concatIntString
import com.google.crypto.tink.mac.HmacParameters
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.util.Bytes
import download.DownloadInfo
import download.DownloadSession
import holder.DownloadConfig
import progress.DownloadState
import request.DownloadRequest
import speech.asr.EventListener
import speech.asr.EventSource
import org.json.JSONException
import org.json.JSONObject
import app.provider.Provider2 as d_2

/**
 * Multi-purpose holder: [kind] selects which role an instance plays, and the four
 * untyped slots below hold the state of that role.
 */
class SpeechHub(@JvmField val kind: Int) : EventSource, u_2, U_2, OperationResult, d_2 {

    /**
     * First slot, by role: the download task map keyed by url hash (kind 0), the Context (kind 1),
     * the derived AES key after init (kind 5), the Socket (kind 6), the stored key algorithm (kind
     * 7), a HashSet (kind 8) and the executor provider (kind 10). success writes it, and
     * addListener and sendCommand read it as a list of EventListener.
     */
    @JvmField
    var primary: Any? = null

    /**
     * Second slot: the DownloadConfig handed to every download task (kind 0), the parsed params of
     * the last postMessage (kind 1), the AES/GCM Cipher after init (kind 5), an AtomicInteger
     * (kind 6), the stored storage algorithm (kind 7) and the store provider (kind 10). buildAead
     * reads an AES key from it, buildHmacParams a tag size, and error writes a marker string.
     */
    @JvmField
    var secondary: Any? = null

    /**
     * Third slot: the download thread pool (kind 0), the native core (kind 1), the 7-byte nonce
     * prefix read by init (kind 5), the socket source (kind 6), the effective key algorithm (kind
     * 7) and the scheduler provider (kind 10). buildAead reads an HMAC key here and
     * buildHmacParams a hash type.
     */
    @JvmField
    var tertiary: Any? = null

    /**
     * Fourth slot: the main-thread Handler (kind 0), the server URL set by postMessage, which
     * starts as an empty string (kind 1), the streaming parameters (kind 5), the socket sink (kind
     * 6), the effective storage algorithm (kind 7) and the guard provider (kind 10). buildAead
     * reads an optional key id here and buildHmacParams a variant.
     */
    @JvmField
    var extra: Any? = null

    companion object {
        /**
         * Volatile so the double-checked locking in getInstance publishes a fully filled hub to
         * other threads.
         */
        @Volatile
        @JvmField
        var instance: SpeechHub? = null

        const val DEFAULT_KIND = 0

        /** The dcs_data_len sent when a message names no positive max_data_len; a positive one replaces it. */
        @JvmField
        var dcsDataLength = 0

        /**
         * Builds the shared kind 0 download hub lazily. It checks once without the lock and again
         * inside it, so two threads racing on the first call do not both build a hub.
         */
        @JvmStatic
        fun getInstance(): SpeechHub? {
            if (instance == null) {
                synchronized(SpeechHub::class.java) {
                    if (instance == null) {
                        val hub = SpeechHub(DEFAULT_KIND)
                        hub.extra = Handler(Looper.getMainLooper())
                        // Download tasks keyed by the url hash string; startDownload looks entries
                        // up here and replaces them.
                        hub.primary = LinkedHashMap<Any, Any>()
                        hub.secondary = DownloadConfig(0)
                        // Ten worker threads, so at most ten download runnables execute on this
                        // pool at the same time.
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
     * a new WorkInitializer.
     */
    constructor(
        executorProvider: app.provider.Provider2,
        storeProvider: app.provider.Provider2,
        schedulerProvider: app.ota.OtaManager,
        guardProvider: app.provider.Provider2
    ) : this(10) {
        this.primary = executorProvider
        this.secondary = storeProvider
        this.tertiary = schedulerProvider
        this.extra = guardProvider
    }

    /**
     * Kind 6: the okio source and sink are opened on the socket's streams, so an unconnected or
     * closed socket makes this constructor throw IOException.
     */
    @Throws(IOException::class)
    constructor(socket: Socket) : this(6) {
        this.primary = socket
        this.secondary = AtomicInteger()
        this.tertiary = socket.source()
        this.extra = socket.sink()
    }

    /**
     * Kind 8 starts with an empty HashSet in primary and keeps its two Part values in secondary
     * and tertiary; extra stays null.
     */
    constructor() : this(8) {
        val libraryResolver = Part(28)
        val pathResolver = Part(27)
        this.primary = HashSet<Any>()
        this.secondary = libraryResolver
        this.tertiary = pathResolver
    }

    /**
     * Kind 7 holds two pairs of cipher choices. primary and secondary are what the preferences
     * store, or the defaults when nothing is stored. tertiary and extra are what the options map
     * requests, downgraded to the defaults when the device SDK is too old.
     */
    constructor(preferences: SharedPreferences, map: Map<*, *>) : this(7) {
        this.primary = KeyCipherAlgorithm.valueOf(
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
        // valueOf throws IllegalArgumentException when the name matches no constant, so an unknown
        // option fails construction instead of falling back.
        val keyAlgorithm = KeyCipherAlgorithm.valueOf(if (any != null) any.toString() else "RSA_ECB_PKCS1Padding")
        // Fall back to the default algorithm when the requested one needs a newer SDK
        this.tertiary =
            if (keyAlgorithm.minSdk > Build.VERSION.SDK_INT) KeyCipherAlgorithm.RSA_ECB_PKCS1Padding else keyAlgorithm
        // The same downgrade rule applies to storage. For example, a constant whose minSdk is 23
        // is replaced by AES_CBC_PKCS7Padding on an SDK 21 device.
        any = map["storageCipherAlgorithm"]
        val storageAlgorithm = c_2.valueOf(if (any != null) any.toString() else "AES_CBC_PKCS7Padding")
        this.extra =
            if (storageAlgorithm.minSdk > Build.VERSION.SDK_INT) c_2.AES_CBC_PKCS7Padding else storageAlgorithm
    }

    /**
     * Kind 1 loads the native library and obtains the event-post core. Each failing step throws an
     * Exception with its own message.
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
        // A null core or a false result from core.b() aborts construction; postMessage later casts
        // tertiary back to this core.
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
     * Kind 5 starts with only the streaming parameters; init must fill the key, cipher and nonce
     * prefix before decryptSegment can run.
     */
    constructor(streaming: f) : this(5) {
        this.extra = streaming
    }

    /**
     * Stores the result value in primary, replacing any earlier one.
     */
    override fun success(value: Serializable?) {
        this.primary = value
    }

    /**
     * Appends the listener to the list in primary unless it is null or already present by equals,
     * so registering it twice keeps one entry.
     */
    override fun addListener(listener: EventListener?) {
        if (listener != null) {
            val listeners = primary as MutableList<EventListener?>
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }
    }

    /**
     * Parses one stream header and derives the segment key. The header holds a length byte, a salt
     * of keySize bytes and a 7-byte nonce prefix. The key is HKDF over the stream's input keying
     * material, using that salt and with the associated data as info. It is synchronized like
     * decryptSegment because both use the shared key, cipher and prefix slots.
     */
    @Synchronized
    @Throws(GeneralSecurityException::class)
    override fun init(buffer: ByteBuffer, associatedData: ByteArray?) {
        // For the reads below to consume the buffer exactly, headerLength must equal 1 + keySize +
        // 7, for example 24 for a 16-byte key.
        if (buffer.remaining() != (extra as f).headerLength) {
            throw InvalidAlgorithmParameterException("Invalid header length")
        }
        // The first header byte must repeat the header length; any other value rejects the input
        // as ciphertext for other parameters.
        if (buffer.get().toInt() != (extra as f).headerLength) {
            throw GeneralSecurityException("Invalid ciphertext")
        }
        // The prefix is kept for decryptSegment, which passes it with each segment index to
        // f.segmentSpec.
        this.tertiary = ByteArray(7)
        val salt = ByteArray((extra as f).keySize)
        buffer[salt]
        buffer[tertiary as ByteArray?]
        val streaming = extra as f
        val material = streaming.ikm
        val keySize = streaming.keySize
        // The keySize bytes of HKDF output become the AES key, so a different salt per stream
        // gives a different key from the same input material.
        val keyBytes = Hkdf.computeHkdf(streaming.hkdfAlgorithm, material, salt, associatedData, keySize)
        this.primary = SecretKeySpec(keyBytes, "AES")
        // The cipher is only created here; decryptSegment initializes it again for each segment.
        this.secondary = EngineFactory.CIPHER.getInstance("AES/GCM/NoPadding") as Cipher
    }

    /**
     * Closes the kind 6 socket, which also closes the streams behind its source and sink.
     */
    override fun cancel() {
        (primary as Socket).close()
    }

    /**
     * Handles microphone commands in this order: the optional stats hook, listener notification, a
     * permission check, then starting or stopping the shared MultiSourceInputStream. Each outcome
     * is reported as a mic.started or mic.stopped event with a JSON body. A null or empty name
     * does nothing beyond the stats hook.
     */
    override fun sendCommand(name: String?, params: String?, data: ByteArray?) {
        if (SpeechUtils.enableStats) {
            AnalysisInterceptor.getInstance().onStartEvent(name, params)
        }
        if (!TextUtils.isEmpty(name)) {
            // On mic.start with an Exception held in tertiary, one t_2 task per registered
            // listener is posted to the Handler in extra, iterating while holding the list's
            // monitor.
            if ("mic.start" == name && (tertiary as Exception?) != null) {
                val listeners = primary as MutableList<EventListener?>
                synchronized(listeners) {
                    val it = (primary as MutableList<EventListener?>).iterator()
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
            // The rest runs only when secondary holds a controller. Its first gets the event
            // forwarder and its second the parsed params, which are empty when params are missing
            // or malformed. Its third is read back as the Context.
            val controller = secondary as app.ota.OtaManager?
            if (controller != null) {
                controller.first = h(this, 0)
                try {
                    if (params != null && params != "") {
                        controller.second = JSONObject(params)
                    } else {
                        controller.second = JSONObject()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    controller.second = JSONObject()
                }
                val context = controller.third as Context
                val pattern: Pattern = ArrayUtil.pattern
                // Without the record permission an error is reported instead of touching the microphone
                if (context.checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    // checkCallingOrSelfPermission returns 0 only when the permission is granted.
                    // On denial the controller's forwarder gets mic.started with error 3 and
                    // sub_error 3001 for any command name, and the method returns. An exception
                    // while reporting is printed and the command carries on.
                    try {
                        val errorDesc = ErrorCodes.getErrorMessage(3001)
                        val errorJson = JSONObject()
                        try {
                            errorJson.put("error", 3)
                            errorJson.put("desc", errorDesc)
                            errorJson.put("sub_error", 3001)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        val errorText = errorJson.toString()
                        (controller.first as h).onEvent("mic.started", errorText, null, 0, 0)
                        return
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (name == "mic.start") {
                    // asr.enable-mutiply-speech equal to 1 turns on multi-speech; audio.source
                    // defaults to 1 when the params lack it.
                    val multiSpeech = (controller.second as JSONObject).optInt("asr.enable-mutiply-speech", 0) == 1
                    val audioSource = (controller.second as JSONObject).optInt("audio.source", 1)
                    val listener = controller.first as h
                    val result: Int
                    // Only one MultiSourceInputStream server exists at a time. A second start leaves
                    // it running and reports code 13000; a recorder that fails to open reports 3001.
                    if (MultiSourceInputStream.instance == null) {
                        result = try {
                            // The callback is stored before the constructor runs, so a failed
                            // start still reports through the new listener. On the 13000 path the
                            // earlier callback is kept and receives the event.
                            MultiSourceInputStream.callback = listener
                            MultiSourceInputStream.instance = MultiSourceInputStream(audioSource, null, -1L, multiSpeech)
                            1
                        } catch (e: IOException) {
                            e.printStackTrace()
                            -1
                        }
                    } else {
                        result = 0
                    }
                    if (result == 1) {
                        MultiSourceInputStream.callback!!.onEvent(
                            "mic.started",
                            MultiSourceInputStream.errorJson(0, 0, "mic start succ!"), null, 0, 0
                        )
                    } else if (result == -1) {
                        MultiSourceInputStream.callback!!.onEvent(
                            "mic.started",
                            MultiSourceInputStream.errorJson(3, 3001, ErrorCodes.getErrorMessage(3001)),
                            null,
                            0,
                            0
                        )
                    } else {
                        MultiSourceInputStream.callback!!.onEvent(
                            "mic.started",
                            MultiSourceInputStream.errorJson(
                                0,
                                13000,
                                "mic has started, no need start twice!"
                            ),
                            null,
                            0,
                            0
                        )
                    }
                    // The logged result follows the codes above: 1 started, -1 failed to open, 0
                    // already running.
                    LogUtil.b("b", concatIntString(result, "mic.start, ret="))
                } else if (name == "mic.stop") {
                    val server = MultiSourceInputStream.instance
                    val result: Int
                    if (server != null) {
                        // The instance is cleared only after close succeeds. After a failed close
                        // (-1), a later mic.start still finds it and reports 13000.
                        result = try {
                            server.close()
                            MultiSourceInputStream.instance = null
                            1
                        } catch (e: IOException) {
                            e.printStackTrace()
                            -1
                        }
                    } else {
                        result = 0
                    }
                    if (result == 1) {
                        MultiSourceInputStream.callback!!.onEvent(
                            "mic.stopped",
                            MultiSourceInputStream.errorJson(0, 0, "mic stop succ!"), null, 0, 0
                        )
                    } else if (result == -1) {
                        MultiSourceInputStream.callback!!.onEvent(
                            "mic.stopped",
                            MultiSourceInputStream.errorJson(-1, 13002, "mic stop fail!"),
                            null,
                            0,
                            0
                        )
                    } else {
                        MultiSourceInputStream.callback!!.onEvent(
                            "mic.stopped",
                            MultiSourceInputStream.errorJson(
                                0,
                                13001,
                                "mic hasn't started,no need stop!"
                            ), null, 0, 0
                        )
                    }
                    LogUtil.b("b", concatIntString(result, "mic.stop, ret="))
                }
            }
        }
    }

    /**
     * Records a failure: secondary gets the fixed marker sqlite_error, tertiary the message and
     * extra the details map. primary keeps any earlier success value.
     */
    override fun error(message: String?, details: HashMap<*, *>?) {
        this.secondary = "sqlite_error"
        tertiary = message
        extra = details
    }

    /**
     * Decrypts one segment with the key and prefix from init. Cipher mode 2 is DECRYPT_MODE, and
     * the GCM parameters come from f.segmentSpec applied to the prefix, the segment index and the
     * last flag. doFinal checks the tag and throws a GeneralSecurityException when it does not
     * match.
     */
    @Synchronized
    @Throws(GeneralSecurityException::class)
    override fun decryptSegment(ciphertext: ByteBuffer?, segmentIndex: Int, lastSegment: Boolean, plaintext: ByteBuffer?) {
        val gcmSpec: GCMParameterSpec = f.segmentSpec(tertiary as ByteArray?, segmentIndex, lastSegment)
        (secondary as Cipher).init(2, primary as SecretKeySpec?, gcmSpec)
        (secondary as Cipher).doFinal(ciphertext, plaintext)
    }

    /**
     * Checks an AES-CTR-HMAC key against its parameters. primary holds the parameters, secondary
     * the AES key, tertiary the HMAC key and extra the optional id. Missing parameters and missing
     * key material each throw with their own message.
     */
    @Throws(GeneralSecurityException::class)
    fun buildAead(): g {
        val parameters = primary as l_2?
            ?: throw GeneralSecurityException("Cannot build without parameters")
        val aesKey = secondary as app.store.KeyData?
        if (aesKey != null) {
            val hmacKey = tertiary as app.store.KeyData?
            if (hmacKey != null) {
                // Each key's length must equal the size the parameters ask for; for example, a
                // 16-byte AES key fails against parameters asking for 32.
                if ((aesKey.value as Bytes).size() != parameters.aesKeySizeBytes) {
                    throw GeneralSecurityException("AES key size mismatch")
                }
                if ((hmacKey.value as Bytes).size() != parameters.hmacKeySizeBytes) {
                    throw GeneralSecurityException("HMAC key size mismatch")
                }
                val variant = parameters.variant
                val noIdVariant = k_2.NO_PREFIX
                // NO_PREFIX requires extra to be null and the other variants require an id. So a
                // TINK key without an id and a NO_PREFIX key with one are both rejected.
                if (variant != noIdVariant && (extra as Int?) == null) {
                    throw GeneralSecurityException("Cannot create key without ID requirement with parameters with ID requirement")
                } else if (variant == noIdVariant && (extra as Int?) != null) {
                    throw GeneralSecurityException("Cannot create key with ID requirement with parameters without ID requirement")
                } else {
                    if (variant == noIdVariant) {
                        Bytes.copyFrom(ByteArray(0))
                    } else if (variant === k_2.CRUNCHY) {
                        // Builds a 5-byte buffer: marker byte 0 for CRUNCHY or 1 for TINK, then
                        // the id in big-endian order. For example, id 258 under TINK gives 01 00
                        // 00 01 02.
                        Bytes.copyFrom(
                            ByteBuffer.allocate(5).put(0.toByte())
                                .putInt((extra as Int)).array()
                        )
                    } else {
                        // A variant other than the three known ones throws IllegalStateException
                        // rather than GeneralSecurityException.
                        if (variant !== k_2.TINK) {
                            throw IllegalStateException("Unknown AesCtrHmacAeadParameters.Variant: " + parameters.variant)
                        }
                        Bytes.copyFrom(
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

    /**
     * Resolves the four providers in the order executor, store, scheduler, guard and casts each
     * result. A provider returning another type makes its cast throw ClassCastException before any
     * WorkInitializer is built.
     */
    override fun get(): Any {
        val executor = (primary as app.provider.Provider2).get() as Executor
        val store = (secondary as app.provider.Provider2).get() as app.storage.ResultHandler
        val scheduler = (tertiary as app.ota.OtaManager).get() as app.scheduling.WorkScheduler
        val guard = (extra as app.provider.Provider2).get() as app.scheduling.SynchronizationGuard
        return app.scheduling.WorkInitializer(executor, store, scheduler, guard)
    }

    /**
     * For kind 6, returns the okio sink opened on the socket by the constructor.
     */
    override fun getSink(): T_2? {
        return extra as T_2
    }

    /**
     * For kind 6, returns the okio source opened on the socket by the constructor.
     */
    override fun getSource(): V_2? {
        return tertiary as V_2
    }

    /**
     * Validates the HMAC settings held in the slots before building HmacParameters: key size in
     * primary, tag size in secondary, hash type in tertiary and variant in extra. Each missing
     * value throws with its own message.
     */
    @Throws(GeneralSecurityException::class)
    fun buildHmacParams(): HmacParameters {
        val keySize = primary as Int?
        if (keySize == null) {
            throw GeneralSecurityException("key size is not set")
        }
        if ((secondary as Int?) == null) {
            throw GeneralSecurityException("tag size is not set")
        }
        if ((tertiary as HmacParameters.HashType?) == null) {
            throw GeneralSecurityException("hash type is not set")
        }
        if ((extra as HmacParameters.Variant?) == null) {
            throw GeneralSecurityException("variant is not set")
        }
        // Keys shorter than 16 bytes are refused, so 15 fails and 16 passes.
        if (keySize < 16) {
            throw InvalidAlgorithmParameterException(
                String.format(
                    "Invalid key size in bytes %d; must be at least 16 bytes",
                    primary as Int?
                )
            )
        }
        val tagSize = secondary as Int
        val hashType = tertiary as HmacParameters.HashType
        // Tags must be at least 10 bytes and at most the hash's digest length: 20 for SHA1, 28 for
        // SHA224, 32 for SHA256, 48 for SHA384 and 64 for SHA512. For example, SHA256 with a
        // 33-byte tag is rejected, while 32 passes.
        if (tagSize < 10) {
            throw GeneralSecurityException(
                String.format(
                    "Invalid tag size in bytes %d; must be at least 10 bytes",
                    tagSize
                )
            )
        }
        if (hashType === HmacParameters.HashType.SHA1) {
            if (tagSize > 20) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 20 bytes for SHA1",
                        tagSize
                    )
                )
            }
        } else if (hashType === HmacParameters.HashType.SHA224) {
            if (tagSize > 28) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 28 bytes for SHA224",
                        tagSize
                    )
                )
            }
        } else if (hashType === HmacParameters.HashType.SHA256) {
            if (tagSize > 32) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 32 bytes for SHA256",
                        tagSize
                    )
                )
            }
        } else if (hashType === HmacParameters.HashType.SHA384) {
            if (tagSize > 48) {
                throw GeneralSecurityException(
                    String.format(
                        "Invalid tag size in bytes %d; can be at most 48 bytes for SHA384",
                        tagSize
                    )
                )
            }
        } else {
            if (hashType !== HmacParameters.HashType.SHA512) {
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
        // The builder repeats these checks and keeps the variant (extra) and the hash type (tertiary).
        return HmacParameters.builder().setKeySizeBytes(primary as Int).setTagSizeBytes(secondary as Int)
            .setVariant(extra as HmacParameters.Variant).setHashType(tertiary as HmacParameters.HashType).build()
    }

    /**
     * Starts a download of url into directoryPath, registers it in the shared map under the url
     * hash string and queues the work on the kind 0 thread pool. A task for the same url already
     * in status 101 to 104 makes the call return without starting another.
     */
    fun startDownload(
        url: String?,
        directoryPath: String?,
        fileName: String?,
        looper: Looper?,
        callback: support.Bytes?
    ) {
        // A null looper means the executor built below posts to the main thread.
        val activeLooper = looper ?: Looper.getMainLooper()
        val file = File(directoryPath)
        val request = DownloadRequest()
        request.url = url
        request.fileName = fileName
        val handler = Handler(activeLooper)
        val delivery = MediaDelegate()
        // Runnables given to this executor run on the looper's thread through the handler instead
        // of on the caller's thread.
        delivery.delegate = Executor { handler.post(it) }
        Log.d("RtcDownSo", "start down judge is downloading")
        if (url == null) {
            throw IllegalArgumentException("Tag can't be null!")
        } else {
            // The key is the decimal text of hashCode; for example, a url hashing to -42 is stored
            // under "-42".
            val key = url.hashCode().toString()
            val tasks = primary as LinkedHashMap<String, DownloadSession?>
            if (tasks.containsKey(key)) {
                val existing = tasks[key]
                // A task for the same tag in one of these states is left alone
                if (existing != null) {
                    val state = existing.status
                    if (state == 101 || state == 102 || state == 103 || state == 104) {
                        return
                    }
                }
            }
            Log.d("RtcDownSo", "real start down ...")
            // Each task gets its own DownloadConfig(16) holding the delivery executor and a fresh
            // DownloadState tied to callback. The pool and the shared DownloadConfig come from the
            // hub.
            val options = DownloadConfig(16)
            options.first = delivery
            val progress = DownloadState()
            options.second = progress
            progress.listener = callback
            val executor: Executor = tertiary as ExecutorService
            val coordinator = secondary as DownloadConfig
            val task = DownloadSession()
            task.request = request
            task.holder = options
            task.executor = executor
            task.key = key
            task.config = coordinator
            task.hub = this
            if (TextUtils.isEmpty(request.fileName)) {
                // Without a file name, the text after the last slash is used, so a/b/lib.zip gives
                // lib.zip. A url with no slash is used whole because lastIndexOf returns -1.
                request.fileName = url.substring(url.lastIndexOf("/") + 1, url.length)
            }
            val targetName = request.fileName.toString()
            val target = DownloadInfo()
            target.name = targetName
            target.dir = file
            task.info = target
            task.workers = LinkedList()
            // An earlier entry with this key whose state is outside 101 to 104 is replaced here.
            tasks[key] = task
            // Status 101 is set before onStarted and before the task is queued, so a later call
            // for the same url finds it and returns early.
            task.status = 101
            progress.status = 101
            progress.listener.onStarted()
            executor.execute(t_2(19, url, task))
        }
    }

    /**
     * Returns the library file for flutter inside the app's private lib directory. mapLibraryName
     * adds the platform prefix and suffix, and getDir with mode 0 (MODE_PRIVATE) creates the
     * directory when it is missing. Whether the file exists is not checked.
     */
    fun getNativeLibFile(context: Context): File {
        secondary as Part
        val mapLibraryName = System.mapLibraryName("flutter")
        val dir = context.getDir("lib", 0)
        val file = File(dir, mapLibraryName)
        return file
    }

    /**
     * Formats with Locale.US so numbers use ASCII digits and a dot whatever the device locale. The
     * text is passed to FlutterJNI.a only while extra is non-null; otherwise it is dropped.
     */
    fun logFormatted(format: String, vararg args: Any?) {
        val message = String.format(Locale.US, format, *args)
        if (extra != null) {
            FlutterJNI.a(message)
        }
    }

    /**
     * Sends a named message to the native core. eventpost.start gets the full parameter set,
     * eventpost.data a smaller per-chunk set, and any other name goes with only its name set here.
     * params is parsed into secondary first, replacing the previous value.
     */
    fun postMessage(
        name: String?,
        params: String?
    ): Part? {
        // postMessage returns Part(3) when the core is not ready or rejects the message, and
        // null on success.
        val core = tertiary as BDSCoreJniInterface
        if (!core.b()) {
            return Part(3)
        }
        try {
            // Missing, empty or malformed params give an empty object, so every later optString or
            // optInt falls back to its default.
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
            // The network status from ArrayUtil is sent as net.int in both start and data
            // messages.
            val network = ArrayUtil.getNetworkStatus(context)
            if ("eventpost.start" == name) {
                val logArgs = arrayOf<Any?>(network)
                // The network state is logged only while LogUtil.b is 4 or less.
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
                // In start parameters the sample rate is fixed at 16000. When params lack them,
                // uid and app key default to values computed from the context.
                message.b = HashMap()
                val pid = (secondary as JSONObject).optString("pid")
                // The server URL is kept in extra; its host is also published through SpeechUtils.serverHost.
                this.extra = (secondary as JSONObject).optString(
                    "decoder-server.url",
                    "https://dueros-voice.baidu.com/dcs_event"
                )
                val uid = (secondary as JSONObject).optString("decoder-server.uid", e_2.getCuid(context))
                val appKey = (secondary as JSONObject).optString("key", e_2.getAppPackage(context))
                message.b.put("pdt.string", a.a_2.D(pid, "java.lang.String"))
                message.b.put("audio_sample_rate.int", a.a_2.y(16000))
                message.b.put("upl_param_key_url.string", a.a_2.D(extra as String, "java.lang.String"))
                val keySettings = secondary as JSONObject
                // chunk_key uses decoder-server.key, then key, then an empty string.
                val chunkKey = keySettings.optString("decoder-server.key", keySettings.optString("key", ""))
                message.b.put("chunk_key.string", a.a_2.D(chunkKey, "java.lang.String"))
                val clientId = (secondary as JSONObject).optString("dumi_client_id")
                message.b.put("dumi_client_id.string", a.a_2.D(clientId, "java.lang.String"))
                val messageId = (secondary as JSONObject).optString("messageId")
                message.b.put("messageId.string", a.a_2.D(messageId, "java.lang.String"))
                val videoInfo = (secondary as JSONObject).optString("video_info")
                message.b.put("video_info.string", a.a_2.D(videoInfo, "java.lang.String"))
                try {
                    // Only the host part of the server URL is published; a malformed URL is logged
                    // and leaves SpeechUtils.serverHost unchanged.
                    SpeechUtils.serverHost = URL(extra as String).host
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    LogUtil.f("DcsControl", e)
                }
                val agentSettings = secondary as JSONObject
                // decoder-server.agent.url is preferred over agent.url. An empty result is still
                // stored in SpeechUtils.agentUrl but is not sent.
                val agentUrl = agentSettings.optString(
                    "decoder-server.agent.url",
                    agentSettings.optString("agent.url", "")
                )
                SpeechUtils.agentUrl = agentUrl
                // The uid is passed to the stats object only while SpeechUtils.channelCount is below 3.
                if (SpeechUtils.channelCount < 3) {
                    val stats = SoltetoManager.getInstance()
                    LogUtil.e("a", "cuid = $uid")
                    stats.appCuid = uid
                    SoltetoManager.getInstance().init(context)
                }
                if (agentUrl != "") {
                    message.b.put("asr_param_key_server_agent_url.string", a.a_2.D(agentUrl, "java.lang.String"))
                }
                // log_level is sent only when params give one; -1 marks it as absent.
                val logLevel = (secondary as JSONObject).optInt("log_level", -1)
                if (logLevel != -1) {
                    message.b.put("common_param_key_debug_log_level.int", a.a_2.y(logLevel))
                }
                message.b.put("uid.string", a.a_2.D(uid, "java.lang.String"))
                // Without decoder-server.glb, each start sends a fresh random UUID as sn.
                val serialNumber = (secondary as JSONObject).optString("decoder-server.glb", UUID.randomUUID().toString())
                message.b.put("sn.string", a.a_2.D(serialNumber, "java.lang.String"))
                message.b.put("asr_param_key_app.string", a.a_2.D(appKey, "java.lang.String"))
                val platform = "Android"
                message.b.put("platform.string", a.a_2.D(platform, "java.lang.String"))
                message.b.put("ver.string", a.a_2.D("4.8.3.300", "java.lang.String"))
                message.b.put("net.int", a.a_2.y(network))
                val dcsData = (secondary as JSONObject).optString("dcs_data")
                message.b.put("dcs_data.string", a.a_2.D(dcsData, "java.lang.String"))
                val chunkParam = (secondary as JSONObject).optString("dcs_data_pam")
                message.b.put("chunk_param.string", a.a_2.D(chunkParam, "java.lang.String"))
                val maxDataLength = (secondary as JSONObject).optInt("max_data_len", -1)
                // A positive max_data_len is sent as given; otherwise the static dcsDataLength is
                // sent, which start messages only read. For example, with dcsDataLength 0 a start
                // without max_data_len sends 0.
                message.b.put("dcs_data_len.int", a.a_2.y(if (maxDataLength <= 0) dcsDataLength else maxDataLength))
            }
            if ("eventpost.data" == name) {
                message.b = HashMap()
                val messageId = (secondary as JSONObject).optString("messageId")
                message.b.put("messageId.string", a.a_2.D(messageId, "java.lang.String"))
                message.b.put("net.int", a.a_2.y(network))
                val dcsData = (secondary as JSONObject).optString("dcs_data")
                message.b.put("dcs_data.string", a.a_2.D(dcsData, "java.lang.String"))
                val maxDataLength = (secondary as JSONObject).optInt("max_data_len", -1)
                // Data messages send a positive max_data_len and also remember it. After a data
                // message with 4096, a later data or start message without one sends 4096.
                message.b.put("dcs_data_len.int", a.a_2.y(if (maxDataLength > 0) maxDataLength else dcsDataLength))
                // A positive length from the caller becomes the new default
                if (maxDataLength > 0) {
                    dcsDataLength = maxDataLength
                }
            }
            LogUtil.e("DcsControl", "postMessage this:", toString(), ", name:", message.a)
            if (core.c(message) != 0) {
                return Part(3)
            }
        }
        return null
    }

    /**
     * Kind 6 returns the socket's own description; every other kind uses the default
     * class-and-hash text, which the postMessage log line includes.
     */
    override fun toString(): String {
        return when (kind) {
            6 -> (primary as Socket).toString()
            else -> {
                super.toString()
            }
        }
    }
}
