package media

import java.io.File
import java.io.FileNotFoundException

/** Bytes to share and the extension (with its dot) that the shared file gets. */
abstract class MediaSource(private val suffix: String) {
    abstract fun readBytes(): ByteArray

    fun fileExtension(): String = suffix
}

/** A Flutter asset, read from the APK's `assets/` entries through the class loader. */
class AssetMediaSource(private val path: String, suffix: String) : MediaSource(suffix) {
    override fun readBytes(): ByteArray =
        (javaClass.classLoader?.getResourceAsStream("assets/$path") ?: throw FileNotFoundException(path)).use { it.readBytes() }
}

/** A file, raw bytes or a string's own UTF-8 bytes. */
class RawMediaSource private constructor(private val read: () -> ByteArray, suffix: String) : MediaSource(suffix) {
    constructor(file: File, suffix: String) : this({ file.readBytes() }, suffix)
    constructor(bytes: ByteArray, suffix: String) : this({ bytes }, suffix)
    constructor(text: String, suffix: String) : this({ text.toByteArray() }, suffix)

    override fun readBytes(): ByteArray = read()
}
