package app.io

import okio.Path

/** Okio's Buffer, under the merged helpers' name. */
typealias Buffer2 = okio.Buffer

/** A file-system path (okio's Path, as the merged helpers carry it). */
class ByteString(@JvmField val path: Path) {
    val bytes: BinaryPayload
        get() = BinaryPayload(path.toString().toByteArray(Charsets.UTF_8))

    val name: String
        get() = path.name

    fun resolve(child: String): ByteString = ByteString(path.resolve(child))
}

/** Bytes and their UTF-8 text, decoded once (okio's ByteString, as the merged helpers carry it). */
class BinaryPayload(@JvmField val data: ByteArray) {
    @JvmField
    var text: String? = null

    fun utf8(): String = text ?: String(data, Charsets.UTF_8).also { text = it }
}

object Util {
    /** Throws when offset and byteCount do not lie within an array of size bytes. */
    @JvmStatic
    fun checkOffsetAndCount(size: Int, offset: Int, byteCount: Int) {
        if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
        }
    }
}
