/*
 * Builds ByteString-wrapped okio paths from text and keeps one root path "/"; HexDigits turns a
 * single hex character into 0-15.
 */
package app.path

import app.io.Buffer2
import app.io.ByteString
import okio.Path.Companion.toPath

/**
 * resolveFile reads the whole buffer, so the buffer is empty afterwards.
 */
object PathResolver {
    /** The path written in buffer; normalize resolves "." and ".." segments. */
    @JvmStatic
    fun resolveFile(buffer: Buffer2, normalize: Boolean): ByteString = ByteString(buffer.readUtf8().toPath(normalize))
}

object PathFactory {
    @JvmField
    val ROOT = ByteString("/".toPath())
}

object HexDigits {
    /**
     * Letters add 10 to their offset from 'a' or 'A', so 'c' and 'C' both give 12.
     */
    @JvmStatic
    fun decodeHexDigit(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $c")
    }
}
