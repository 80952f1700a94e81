package net.torlazo.radio.data.local

import android.net.Uri
import androidx.core.content.FileProvider
import net.torlazo.radio.playback.nowplaying.artwork.ArtworkImageFormat

/**
 * FileProvider for on-disk artwork. Extends the base provider with a MIME
 * override: when the extension-based lookup fails or yields
 * application/octet-stream, the real type is sniffed from the file's magic
 * bytes.
 */
class TrackArtworkFileProvider : FileProvider() {
    override fun getType(uri: Uri): String? {
        val byExtension = runCatching { super.getType(uri) }.getOrNull()
        if (byExtension != null && byExtension != "application/octet-stream") return byExtension
        val sniffed = runCatching {
            context?.contentResolver?.openInputStream(uri)?.use { stream ->
                val header = ByteArray(16)
                var read = 0
                // A single read may return fewer bytes than asked, so loop until 16 bytes or end
                // of file; shorter files pass only the bytes actually read.
                while (read < header.size) {
                    val n = stream.read(header, read, header.size - read)
                    if (n < 0) break
                    read += n
                }
                ArtworkImageFormat.detect(header.copyOf(read))?.mime
            }
        }.getOrNull()
        // Unknown format or unreadable stream falls back to the extension result, possibly null or
        // octet-stream.
        return sniffed ?: byExtension
    }
}
