package net.torlazo.radio.playback.nowplaying.artwork

/**
 * Recognised cached-artwork image formats, keyed by cache-file extension with
 * the matching MIME type.
 *
 * Detection has two paths:
 *  - the file name's extension, for the well-known extensions listed here.
 *  - [detect], which sniffs the file's actual bytes.
 *
 * [mimeFor] checks the extension first and only then falls back to the
 * magic bytes.
 */
internal enum class ArtworkImageFormat(val ext: String, val mime: String) {
    JPEG("jpg", "image/jpeg"),
    PNG ("png",  "image/png"),
    WEBP("webp", "image/webp"),
    GIF ("gif",  "image/gif");

    companion object {
        /**
         * Sniff the file's magic bytes. Returns null for input shorter than
         * 12 bytes or when none of the recognised formats match.
         *
         * Magic signatures:
         * - JPEG: `FF D8 FF`
         * - PNG:  `89 50 4E 47 0D 0A 1A 0A`
         * - WEBP: `52 49 46 46` (`RIFF`) at offset 0 and `57 45 42 50`
         *                       (`WEBP`) at offset 8
         * - GIF:  `47 49 46 38` (`GIF8`)
         */
        fun detect(bytes: ByteArray?): ArtworkImageFormat? {
            // The WEBP check reads up to index 11, so anything under 12 bytes is rejected before
            // any indexing, even when it starts with a valid JPEG or GIF prefix.
            if (bytes == null || bytes.size < 12) return null
            // Bytes are signed in Kotlin, so masking with 0xFF turns e.g. -1 into 255 and lets the
            // checks compare against unsigned hex values.
            fun b(i: Int): Int = bytes[i].toInt() and 0xFF
            if (b(0) == 0xFF && b(1) == 0xD8 && b(2) == 0xFF) return JPEG
            if (b(0) == 0x89 && b(1) == 0x50 && b(2) == 0x4E &&
                b(3) == 0x47 && b(4) == 0x0D && b(5) == 0x0A &&
                b(6) == 0x1A && b(7) == 0x0A) return PNG
            // Bytes 4 to 7 of a RIFF header are not checked; only the RIFF tag and the WEBP tag at
            // offset 8 must match.
            if (b(0) == 0x52 && b(1) == 0x49 && b(2) == 0x46 && b(3) == 0x46 &&
                b(8) == 0x57 && b(9) == 0x45 && b(10) == 0x42 && b(11) == 0x50) return WEBP
            if (b(0) == 0x47 && b(1) == 0x49 && b(2) == 0x46 && b(3) == 0x38) return GIF
            return null
        }

        /**
         * MIME for a local cache file. A known extension wins; the magic bytes
         * only matter when the extension is not recognised, and
         * `application/octet-stream` is returned when neither matches.
         */
        fun mimeFor(fileName: String, sniff: ByteArray?): String {
            // The match is case-insensitive and needs the leading dot, so "cover.JPG" gives
            // image/jpeg while a bare "jpg" does not; sniffed bytes are ignored once an extension
            // matches.
            entries.firstOrNull { fileName.endsWith(".${it.ext}", ignoreCase = true) }?.let {
                return it.mime
            }
            return detect(sniff)?.mime ?: "application/octet-stream"
        }
    }
}
