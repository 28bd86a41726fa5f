/*
 * Supplies fixed placeholder answers for the device, ID, logging and clock interfaces it
 * implements, and uses the integer kind to choose between crypto factories, time sources and ways
 * of handling an HTTP response. The companion object holds stateless static helpers: base64, hex
 * and UTF-8 decoding into BinaryPayload, path conversion to ByteString, scanning the app's APKs
 * for native libraries and ABI folders, emitting ASR callbacks, and reading a tag hidden in PCM
 * audio. The only per-instance state is kind, which is fixed at construction. The APK helpers both
 * go through getApkPaths, so their scans follow its base-then-splits order.
 */
package app.support

import android.content.Context
import android.os.SystemClock
import app.speech.event.StreamingEventChannel
import app.core.SpeechHub
import app.device.ConfigUploader
import app.device.DeviceSource
import app.device.VersionInfo
import holder.DownloadConfig
import app.error.ServiceError
import device.IdProvider
import app.io.BinaryPayload
import app.io.Buffer2
import app.io.ByteString
import app.io.Util
import app.oaid.IdCallback
import app.oaid.IdFailure
import app.logging.Logger
import app.ota.OtaManager
import app.path.HexDigits
import app.path.PathFactory
import app.path.PathResolver
import app.response.ResponseHandler
import app.runtime.Clock
import app.util.concat2
import com.baidu.speech.utils.LogUtil
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import okhttp3.Response
import org.json.JSONObject

/**
 * kind is read on every call to getCryptoInstance, getTime and handleResponse. A value that none
 * of their branches name falls through to that method's else branch.
 */
class FallbackHelper(val kind: Int) : IdProvider, DeviceSource, Logger, Clock {
    /**
     * Each call builds a new VersionInfo from constants, so nothing about the real device or app
     * is reported.
     */
    override fun getVersionInfo(): VersionInfo = VersionInfo("null", "0.0", "null")

    /**
     * These Logger overrides have empty bodies, so any message or throwable passed to this
     * instance is dropped.
     */
    override fun logHandlerMissing() {}

    override fun error(message: String) {}

    override fun errorWithCause(message: String, th: Throwable) {}

    override fun setLevel(level: Int) {}

    /**
     * Each call returns a new ConfigUploader filled with constant values. No field is read from
     * the running device.
     */
    override fun getDeviceInfo() = ConfigUploader().apply {
        osName = "Android"
        osVersion = "2.3"
        brand = "Fake"
        agentName = "NullAgent"
        agentType = "AndroidAgent"
        sdkVersion = "2.123"
        deviceId = "389C9738-A761-44DE-8A66-1668CFD67DA1"
        size = "Fake Size"
    }

    /**
     * Returns false, which agrees with requestOaid, whose only outcome is a failure callback.
     */
    override fun isSupported(): Boolean = false

    override fun requestOaid(callback: IdCallback) {
        // The callback runs on the caller's thread before requestOaid returns, and onOAIDGetError
        // is the only callback method it reaches.
        callback.onOAIDGetError(IdFailure("Unsupported"))
    }

    override fun shutdown() {}

    override fun debug(message: String) {}

    /**
     * This constant differs from the deviceId that getDeviceInfo places in its ConfigUploader.
     */
    override fun getDeviceId(): String = "NULL"

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun getCryptoInstance(algorithm: String, provider: Provider?): Any {
        // kind 10 to 15 select Cipher, KeyAgreement, KeyFactory, KeyPairGenerator, Mac and
        // MessageDigest, and every other kind, 0 included, selects Signature. For example, kind 15
        // with "SHA-256" returns a MessageDigest. A null provider searches all installed
        // providers, otherwise only the given one is asked. The result is typed Any, so the caller
        // must cast it to the class that its kind produces.
        return when (kind) {
            10 -> if (provider == null) Cipher.getInstance(algorithm) else Cipher.getInstance(algorithm, provider)
            11 -> if (provider == null) KeyAgreement.getInstance(algorithm) else KeyAgreement.getInstance(algorithm, provider)
            12 -> if (provider == null) KeyFactory.getInstance(algorithm) else KeyFactory.getInstance(algorithm, provider)
            13 -> if (provider == null) KeyPairGenerator.getInstance(algorithm) else KeyPairGenerator.getInstance(algorithm, provider)
            14 -> if (provider == null) Mac.getInstance(algorithm) else Mac.getInstance(algorithm, provider)
            15 -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
            else -> if (provider == null) Signature.getInstance(algorithm) else Signature.getInstance(algorithm, provider)
        }
    }

    override fun getChannel(): String = "unknown"

    override fun warn(message: String) {}

    /**
     * kind 0 reads the time since boot, which is monotonic and keeps counting during sleep. Any
     * other kind reads wall-clock milliseconds since the epoch, which jump when the system clock
     * is changed. Values from the two sources cannot be compared with each other.
     */
    override fun getTime(): Long = when (kind) {
        0 -> SystemClock.elapsedRealtime()
        else -> System.currentTimeMillis()
    }

    /**
     * src carries the okhttp Response in first and the body InputStream in second. Kinds that no
     * branch names return false and never touch src or sink.
     */
    fun handleResponse(src: DownloadConfig?, sink: ResponseHandler?): Boolean = when (kind) {
        22 -> {
            val resp = src!!.first as Response
            // Integer division keeps only the hundreds digit. For example, 204 / 100 = 2 returns
            // false, while 404 / 100 = 4 leads to an error being built and thrown.
            if (resp.code / 100 == 2) {
                false
            } else {
                // When the body stream is null, no parsing happens and the error is built from the
                // HTTP status message alone.
                val bodyStream = src.second as InputStream?
                var serviceError: ServiceError? = null
                if (bodyStream != null) {
                    // The OtaManager is used only as a three-slot holder: second gets the code,
                    // third the message and first the requestId.
                    val jsonResponse = OtaManager(14)
                    var bodyStr = ""
                    var line: String?
                    val br = BufferedReader(InputStreamReader(bodyStream))
                    try {

                    // readLine drops the line terminators, so a multi-line body is joined into one
                    // string with no newlines.
                    while (true) {
                        line = br.readLine()
                        if (line == null) {
                            break
                        }
                        bodyStr = concat2(bodyStr, line)
                    }

                    // An empty body yields null here. A body that isn't JSON, or that lacks any of
                    // the three keys, makes JSONObject or getString throw JSONException, and that
                    // exception propagates in place of a ServiceError.
                    val result = if (bodyStr.isEmpty()) null else JSONObject(bodyStr).let {
                        jsonResponse.second = it.getString("code")
                        jsonResponse.third = it.getString("message")
                        jsonResponse.first = it.getString("requestId")
                        jsonResponse
                    }
                    serviceError =
                        if (result == null) {
                            // With no JSON, the message comes from the HTTP status line and the
                            // request id from the x-bce-request-id response header.
                            ServiceError(resp.message).apply {
                                code = null
                                requestId = src.header("x-bce-request-id")
                            }
                        } else {
                            // When the parsed message is null, serviceError stays null here, and
                            // the check after the stream is closed fills it from the HTTP message.
                            if (result.third != null) {
                                ServiceError(result.third as String).apply {
                                    code = result.second as String?
                                    requestId = result.first as String?
                                }
                            } else {
                                null
                            }
                        }
                    } finally {
                        // The body stream is closed on every exit from parsing, including when a
                        // JSON exception is thrown.
                        bodyStream.close()
                    }
                }
                if (serviceError == null) {
                    serviceError = ServiceError(resp.message)
                }
                serviceError.statusCode = resp.code
                // Statuses of 500 and above get errorType 2 and all others get 1. For example, 503
                // gives 2 and 404 gives 1.
                serviceError.errorType = if (serviceError.statusCode >= 500) 2 else 1
                throw serviceError
            }
        }
        23 -> {
            if ((src!!.second as InputStream?) != null) {
                sink!!
                throw NullPointerException()
            } else {
                true
            }
        }
        24 -> {
            sink!!
            src!!.header("x-bce-request-id")
            throw NullPointerException()
        }
        // sink!! throws NullPointerException when sink is null. Otherwise this kind returns false
        // without reading src.
        25 -> {
            sink!!
            false
        }
        else -> false
    }

    companion object {
        /**
         * Matches the kind that makes getTime use time since boot.
         */
        const val DEFAULT_KIND = 0

        @JvmStatic
        fun removeBase(path: ByteString, base: ByteString): ByteString {
            // Both values are decoded as UTF-8, and removePrefix leaves path unchanged unless it
            // starts with base. For example, path "C:\a\b" with base "C:\a" gives "\b", which
            // becomes "/b" before it is resolved against ROOT.
            val prefix = base.bytes.utf8()
            return PathFactory.ROOT.resolve(path.bytes.utf8().removePrefix(prefix).replace('\\', '/'))
        }

        @JvmStatic
        fun logAsrEvents(log: StreamingEventChannel, transaction: String, needsExit: Boolean) {
            // Callbacks fire in the fixed order ready, begin, end, finish, and all of them carry
            // the same transaction. exit is added last, and only when needsExit is set.
            log.dispatchCallback("asr.ready", transaction)
            log.dispatchCallback("asr.begin", transaction)
            log.dispatchCallback("asr.end", transaction)
            log.dispatchCallback("asr.finish", transaction)
            if (needsExit) {
                log.dispatchCallback("asr.exit", transaction)
            }
        }

        // Base APK first, followed by any split APKs.
        @JvmStatic
        fun getApkPaths(context: Context): Array<String> {
            val applicationInfo = context.applicationInfo
            val splitSourceDirs = applicationInfo.splitSourceDirs
            // splitSourceDirs is null when the app has no split APKs, and the spread copies the
            // splits after sourceDir.
            if (splitSourceDirs != null && splitSourceDirs.isNotEmpty()) {
                return arrayOf(applicationInfo.sourceDir, *splitSourceDirs)
            }
            return arrayOf(applicationInfo.sourceDir)
        }

        @JvmStatic
        fun isNotClassFile(entries: ByteString): Boolean {
            // The suffix match is case-sensitive, so a name ending in ".CLASS" counts as not a
            // class file.
            return entries.name.endsWith(".class").not()
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            try {
                // A null closeable is skipped. Only IOException is swallowed, so any other
                // exception from close still propagates.
                closeable?.close()
            } catch (ignored: IOException) {
                // ignored
            }
        }

        // Accepts both the standard and the URL-safe alphabet; whitespace is skipped.
        @JvmStatic
        fun decodeBase64(s: String): BinaryPayload? {
            // Trailing padding and whitespace are trimmed before the output is sized. For example,
            // "TQ==" gives limit 2.
            var limit = s.length
            while (limit > 0) {
                val c = s[limit - 1]
                if (c != '=' && c != '\n' && c != '\r' && c != ' ' && c != '\t') {
                    break
                }
                limit--
            }
            // The Long arithmetic keeps limit * 6 from overflowing. Whitespace inside the string
            // is counted here too, so this is an upper bound that is trimmed at the end. For
            // example, limit 2 gives 12 / 8 = 1 byte.
            val outCapacity = (limit * 6L / 8L).toInt()
            val out = ByteArray(outCapacity)
            var outCount = 0
            var inCount = 0
            var word = 0
            var pos = 0
            while (pos < limit) {
                val c = s[pos]
                // '=' or any other character outside the alphabet and whitespace, appearing before
                // the trimmed end, makes the whole decode return null.
                val bits = when (c) {
                    in 'A'..'Z' -> c - 'A'
                    in 'a'..'z' -> c - 'a' + 26
                    in '0'..'9' -> c - '0' + 52
                    '+', '-' -> 62
                    '/', '_' -> 63
                    '\n', '\r', ' ', '\t' -> {
                        pos++
                        continue
                    }
                    else -> return null
                }
                // Each character adds 6 bits. After every fourth character, the low 24 bits are
                // written out as three bytes, and the bits shifted above them are ignored by the
                // byte conversions.
                word = word shl 6 or bits
                inCount++
                if (inCount % 4 == 0) {
                    out[outCount++] = (word shr 16).toByte()
                    out[outCount++] = (word shr 8).toByte()
                    out[outCount++] = word.toByte()
                }
                pos++
            }
            // A single leftover character holds only 6 bits and cannot form a byte, so the input
            // is rejected. For two leftover characters, "TQ" gives word = 19 shl 6 or 16 = 1232,
            // and 1232 shl 12 shr 16 = 77, which is one byte. Three leftovers hold 18 bits and
            // give two bytes.
            when (inCount % 4) {
                1 -> return null
                2 -> {
                    out[outCount++] = (word shl 12 shr 16).toByte()
                }
                3 -> {
                    val shifted = word shl 6
                    out[outCount++] = (shifted shr 16).toByte()
                    out[outCount++] = (shifted shr 8).toByte()
                }
            }
            // The array is returned as it is when the size estimate was exact, and otherwise it is
            // cut to the bytes actually written.
            if (outCount == outCapacity) {
                return BinaryPayload(out)
            }
            return BinaryPayload(out.copyOf(outCount))
        }

        @JvmStatic
        fun decodeHex(s: String): BinaryPayload {
            // An odd length throws IllegalArgumentException. Each pair is high digit times 16 plus
            // low digit, so "4f" gives 4 shl 4 + 15 = 79.
            require(s.length % 2 == 0) { "Unexpected hex string: $s" }
            val result = ByteArray(s.length / 2)
            for (i in result.indices) {
                val high = HexDigits.decodeHexDigit(s[i * 2]) shl 4
                result[i] = (HexDigits.decodeHexDigit(s[i * 2 + 1]) + high).toByte()
            }
            return BinaryPayload(result)
        }

        @JvmStatic
        fun decodeUtf8(str: String): BinaryPayload {
            val bytes = str.toByteArray(Charsets.UTF_8)
            // The original string is stored in text alongside its UTF-8 bytes.
            return BinaryPayload(bytes).apply { text = str }
        }

        @JvmStatic
        fun findNativeLib(context: Context, abis: Array<String>, libName: String, logger: SpeechHub): DownloadConfig? {
            val apkPaths = getApkPaths(context)
            for (apkPath in apkPaths) {
                var zipFile: ZipFile? = null
                var retry = 0
                while (retry++ < 5) {
                    try {
                        zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                        break
                    } catch (e: IOException) {
                    }
                }
                if (zipFile != null) {
                    var attempt = 0
                    while (attempt++ < 5) {
                        for (abi in abis) {
                            val soName = "lib" + File.separatorChar + abi + File.separatorChar + libName
                            logger.logFormatted("Looking for %s in APK %s...", soName, apkPath)
                            val zipEntry = zipFile.getEntry(soName)
                            if (zipEntry != null) {
                                val apk = DownloadConfig(14)
                                apk.first = zipFile
                                apk.second = zipEntry
                                return apk
                            }
                        }
                    }
                    try {
                        zipFile.close()
                    } catch (e: IOException) {
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun resolvePath(path: String, normalize: Boolean): ByteString {
            // The path is written into the buffer as UTF-8 bytes, and normalize is passed through
            // unchanged. fromFile and fromNioPath both pass false, so their results are not
            // normalized.
            val buffer = Buffer2()
            buffer.writeUtf8(path)
            return PathResolver.resolveFile(buffer, normalize)
        }

        @JvmStatic
        fun fromFile(f: File): ByteString {
            return resolvePath(f.toString(), false)
        }

        @JvmStatic
        fun fromNioPath(path: Path): ByteString {
            return resolvePath(path.toString(), false)
        }

        @JvmStatic
        fun listNativeAbis(context: Context, relativePath: String): Array<String> {
            // The ABI folder name is captured as group 1. relativePath is inserted as regex syntax
            // rather than literal text, and matches() has to cover the whole entry name.
            val pattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + relativePath)
            // The HashSet merges ABIs found in several APKs, so the returned array has no
            // duplicates and no defined order.
            val abis = HashSet<String>()
            for (apkPath in getApkPaths(context)) {
                val zipFile = try {
                    ZipFile(File(apkPath), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                    continue
                }
                try {
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val matcher = pattern.matcher(entries.nextElement().name)
                    if (matcher.matches()) {
                        abis.add(matcher.group(1))
                    }
                }
                } finally {
                    // The zip is closed even when iterating its entries throws. An APK that can't
                    // be opened is skipped by the continue above.
                    closeQuietly(zipFile)
                }
            }
            return abis.toTypedArray()
        }

        // Reads a 16-bit tag hidden in the lowest bit of the PCM samples, after a 0x7ffd marker.
        @JvmStatic
        fun getTagFromPcm(pcmData: ByteArray?): Int {
            // -1 is returned for null input, for fewer than 32 samples, and when no block holds
            // the marker.
            var tag = -1
            if (null == pcmData) return tag
            val len = pcmData.size / 2
            val pcm = ShortArray(len)
            var index = 0
            for (i in 0 until len) {
                // Each pair of bytes is read as a little-endian 16-bit sample, so bytes 0x34 then
                // 0x12 give 0x1234. A trailing odd byte is ignored.
                pcm[i] = ((pcmData[index++].toShort().toInt() and 0xff)
                        or ((pcmData[index++].toShort().toInt() and 0xff) shl 8)).toShort()
            }
            if (len < 32) {
                LogUtil.c("a", "getTagFromPCM len too short,break")
                return tag
            }
            // The samples are scanned in non-overlapping blocks of 32, and the first block whose
            // marker matches wins. Samples after the last whole block are never examined.
            for (i in 0 until len / 32) {
                var xor = 0
                for (j in 0..15) {
                    xor = xor or ((pcm[i * 32 + j].toInt() and 0x01) shl j)
                }
                // Bit j comes from the lowest bit of the block's sample j. 0x7ffd means its samples 1 and 15
                // end in 0 and its samples 0 and 2 to 14 end in 1.
                if (xor == 0x7ffd) {
                    var id = 0
                    var k = 0
                    var j = 16
                    while (j < 32) {
                        // The block's sample 16 supplies the tag's lowest bit and 31 its highest, so
                        // the tag is always in 0..65535. It stays -1 when there is no marker.
                        id = id or ((pcm[i * 32 + j].toInt() and 0x01) shl k)
                        j++
                        k++
                    }
                    tag = id
                    break
                }
            }
            return tag
        }

        @JvmStatic
        fun ByteArray.copyBytes(): BinaryPayload {
            val length = size
            // Offset 0 and the full size always pass this check. The result owns a new copy, so
            // later writes to the receiver don't reach it.
            Util.checkOffsetAndCount(size, 0, length)
            return BinaryPayload(copyOfRange(0, length))
        }
    }
}
