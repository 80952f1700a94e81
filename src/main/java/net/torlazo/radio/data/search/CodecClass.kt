/*
 * Collapses free-form codec strings into four audio families; empty, video-like or unrecognised
 * input yields null, and fromKey accepts either the enum name or the display label.
 */
package net.torlazo.radio.data.search

/** Collapsed codec family. */
enum class CodecClass(val label: String) {
    MP3("MP3"),
    AAC("AAC"),
    AAC_PLUS("AAC+"),
    OGG("OGG");

    companion object {
        /** Map a raw `codec` string to its collapsed class, or null when unknown. */
        fun of(raw: String?): CodecClass? {
            val norm = raw?.trim()?.lowercase().orEmpty()
            if (norm.isEmpty()) return null
            // A combined value such as "aac,h.264" is rejected here even though its first entry
            // would match AAC.
            if (norm.contains("h.264") || norm.contains("h264") || norm == "mp4" || norm == "flv" || norm == "flash") return null
            // Only the entry before the first comma is classified, so "mp3,aac" becomes MP3.
            val first = norm.substringBefore(',').trim()
            return when (first) {
                "mp3", "mpeg", "audio/mpeg", "mp2" -> MP3
                "aac", "aac-lc", "aac_lc", "aaclc", "mp4a", "m4a", "audio/aac" -> AAC
                "aac+", "aacplus", "aac plus", "he-aac", "heaac", "he aac", "he-aacv2", "aacp" -> AAC_PLUS
                "ogg", "vorbis", "oga", "audio/ogg" -> OGG
                else -> null
            }
        }

        fun fromKey(key: String): CodecClass? = entries.firstOrNull { it.name == key || it.label == key }
    }
}
