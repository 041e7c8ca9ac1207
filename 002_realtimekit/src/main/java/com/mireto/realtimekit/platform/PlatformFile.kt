/*
 * Holds a file's name, raw bytes, size and optional MIME type. Equality, hashing and the text form
 * are written by hand so that they use the array contents.
 */
package com.mireto.realtimekit.platform

class PlatformFile(
    val name: String,
    val content: ByteArray,
    val size: Long,
    val mimeType: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as PlatformFile

        if (name != other.name) return false
        // contentEquals compares the bytes, whereas plain != on arrays compares references and
        // would make equal files differ.
        if (!content.contentEquals(other.content)) return false
        if (size != other.size) return false
        if (mimeType != other.mimeType) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + content.contentHashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + (mimeType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // contentToString prints every byte, so the string grows with the file.
        return "PlatformFile(name=$name, content=${content.contentToString()}, size=$size, mimeType=$mimeType)"
    }
}
