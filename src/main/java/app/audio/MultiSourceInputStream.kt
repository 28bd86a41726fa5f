/*
 * Wraps one of several byte sources behind a single InputStream, with the field mode choosing the
 * source and how each call reaches it. Mode 0 reads a FileInputStream, mode 1 a
 * SharedRecordInputStream, mode 2 an okio Buffer and mode 3 a RealBufferedSource, which is
 * refilled in 8192-byte reads when its buffer runs dry. The BufferedSource and
 * SharedRecordInputStream constructors set source, while the no-argument constructor leaves it
 * null for the caller to assign before any mode 0 read. The companion holds a shared instance, a
 * shared callback and a JSON error builder.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")

package app.audio

import speech.asr.EventListener
import java.io.Closeable
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import okio.Buffer
import okio.BufferedSource
import okio.RealBufferedSource
import okio.Segment
import okio.SegmentPool
import okio.checkOffsetAndCount
import org.json.JSONException
import org.json.JSONObject

/**
 * Every override casts source to the type its mode expects, so a source that does not match the
 * mode fails with ClassCastException on first use.
 */
class MultiSourceInputStream : InputStream {
    @JvmField
    val mode: Int

    @JvmField
    var source: Closeable? = null

    companion object {
        @JvmField
        var instance: MultiSourceInputStream? = null

        @JvmField
        var callback: EventListener? = null

        /**
         * Builds an object with keys error, desc and sub_error. With org.json, putting a null msg
         * drops desc from the output.
         */
        @JvmStatic
        fun errorJson(errorType: Int, sub_error: Int, msg: String?): String {
            val json = JSONObject()
            try {
                json.put("error", errorType)
                json.put("desc", msg)
                json.put("sub_error", sub_error)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return json.toString()
        }
    }

    constructor(source: BufferedSource, input: Int) : super() {
        this.mode = input

        this.source = source
    }

    constructor() : super() {
        this.mode = 0
    }

    @Throws(IOException::class)
    constructor(
        id: Int,
        stream: InputStream?,
        offset: Long,
        returnImmediately: Boolean
    ) : super() {
        // Mode 1 hands the caller's stream, offset and returnImmediately flag to a
        // SharedRecordInputStream and then reads only through it.
        val sharedRecordInputStream =
            SharedRecordInputStream(id, 16, 2, offset, stream, returnImmediately)
        this.mode = 1
        this.source = sharedRecordInputStream
    }

    @Throws(IOException::class)
    override fun available(): Int {
        return when (mode) {
            // Mode 1 falls to InputStream.available, which reports 0.
            0 -> (source as FileInputStream).available()
            // The buffer size is a Long, so it is clamped to Int.MAX_VALUE before narrowing.
            2 -> Integer.valueOf(
                minOf((source as Buffer).size, Integer.MAX_VALUE.toLong())
                    .toInt()
            ).toInt()
            3 -> {
                val source = source as RealBufferedSource
                if (source.closed) {
                    throw IOException("closed")
                }
                // Reports only bytes already buffered and does not pull from the underlying
                // source, so 0 here does not mean end of stream.
                Integer.valueOf(
                    minOf(
                        source.bufferField.size,
                        Integer.MAX_VALUE.toLong()
                    ).toInt()
                ).toInt()
            }
            else -> super.available()
        }
    }

    @Throws(IOException::class)
    override fun close() {
        when (mode) {
            1 -> {
                // InputStream.close does nothing by default. The shared recorder is what gets
                // released.
                super.close()
                (source as SharedRecordInputStream).close()
            }
            // Closing a Buffer-backed stream leaves the buffer and its bytes in place.
            2 -> return
            3 -> {
                val bs = (source as RealBufferedSource)
                bs.close()
                return
            }
            else -> super.close()
        }
    }

    @Throws(IOException::class)
    override fun read(): Int {
        return when (mode) {
            0 -> throw IOException("read not support")
            1 -> throw UnsupportedOperationException()
            2 -> {
                val buffer = source as Buffer
                if (buffer.size > 0) {
                    // Masking with 0xFF maps byte 0xFF to 255 rather than -1, so only an empty
                    // buffer signals end of stream.
                    return buffer.readByte().toInt() and 0xFF
                }
                return -1 // Return -1 as End of Stream
            }
            else -> {
                val bufferedSource = source as RealBufferedSource
                if (bufferedSource.closed) {
                    throw IOException("closed")
                }
                val buffer2 = bufferedSource.bufferField
                // When the buffer is empty, up to 8192 bytes are pulled first. -1 is returned only
                // when the underlying source is also exhausted.
                return if (buffer2.size != 0L || bufferedSource.source.read(buffer2, 8192L) != -1L) {
                    buffer2.readByte().toInt() and 0xFF
                } else -1
            }
        }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return when (mode) {
            0 -> {
                try {
                    // Each mode 0 read waits 32 ms before touching the file, which paces callers
                    // that loop on read.
                    Thread.sleep(32L)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                var byteRead = (source as FileInputStream?)?.read(b, off, len) ?: -1
                // A count of zero or less becomes an IOException after rewinding to the start, so
                // callers in this mode never get -1.
                if (byteRead <= 0) {
                    (source as FileInputStream?)?.channel?.position(0L)
                    throw IOException("audio recdoder read error, len = $byteRead")
                }
                byteRead
            }
            1 -> (source as SharedRecordInputStream).read(b, off, len)
            2 -> {
                val inputStream = source as Buffer
                inputStream.read(b, off, len)
            }
            3 -> {
                val bufferedSource = source as RealBufferedSource
                if (bufferedSource.closed) {
                    throw IOException("closed")
                }
                // An off and len that fall outside b are rejected before any bytes are pulled.
                checkOffsetAndCount(b.size.toLong(), off.toLong(), len.toLong())
                val buffer = bufferedSource.bufferField
                if (buffer.size != 0L || bufferedSource.source.read(buffer, 8192L) != -1L) {
                    // Returns at most the bytes currently buffered, so a single call can return
                    // fewer than len even when the source holds more.
                    buffer.read(b, off, len)
                } else -1
            }
            else -> super.read(b, off, len)
        }
    }

    override fun toString(): String {
        return when (mode) {
            // Modes 2 and 3 print the wrapped source followed by .inputStream().
            2 -> "${source}.inputStream()"
            3 -> "${source}.inputStream()"
            else -> super.toString()
        }
    }

    @Throws(IOException::class)
    override fun transferTo(out: OutputStream): Long {
        // Only mode 3 drains segments directly. Every other mode copies through InputStream's
        // default loop.
        if (this.mode != 3) {
            return super.transferTo(out)
        }
        val source = source as RealBufferedSource
        if (source.closed) {
            throw IOException("closed")
        }
        var totalBytesWritten: Long = 0L
        while (true) {
            val buffer = source.bufferField
            // Each pass refills an empty buffer with up to 8192 bytes and stops once the source
            // returns -1.
            if (buffer.size == 0L && source.source.read(buffer, 8192L) == -1L) {
                break
            }
            val byteCount = buffer.size
            // The count is added before writing, so if out.write throws, the bytes of that pass
            // are already counted.
            totalBytesWritten += byteCount

            checkOffsetAndCount(buffer.size, 0L, byteCount)
            var s: Segment? = buffer.head
            var bytesResidual = byteCount
            while (bytesResidual > 0) {
                val currentSegment = s!!
                val currentSegmentBytes = minOf(
                    bytesResidual,
                    currentSegment.limit - currentSegment.pos.toLong()
                ).toInt()
                // Writes straight from the segment's backing array, with no copy into a temporary
                // array.
                out!!.write(currentSegment.data, currentSegment.pos, currentSegmentBytes)
                currentSegment.pos += currentSegmentBytes
                // The size is reduced by hand because the bytes leave the buffer without going
                // through Buffer's read methods. This keeps the size check at the top of the loop
                // correct.
                buffer.size -= currentSegmentBytes.toLong()
                bytesResidual -= currentSegmentBytes.toLong()
                // For example, 8292 bytes spread over segments of 8192 and 100 bytes are written
                // as 8192 then 100, and each spent segment is unlinked and returned to the pool.
                if (currentSegment.pos == currentSegment.limit) {
                    val next = currentSegment.pop()
                    buffer.head = next
                    SegmentPool.recycle(currentSegment)
                    s = next
                }
            }
        }
        return totalBytesWritten
    }

    private fun release() {

    }
}
