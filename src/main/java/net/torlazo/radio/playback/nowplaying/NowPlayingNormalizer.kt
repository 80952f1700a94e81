/*
 * Turns raw stream metadata into one display string, or null when nothing usable is left.
 * normalize runs a fixed pipeline in this order: per-character cleanup of control, invisible and
 * typographic characters; HTML entity decoding; whitespace collapse; removal of at most one
 * leading wrapper label; removal of one pair of matching outer quotes; dash spacing; and finally
 * the isBlankLike sentinel check. isBlankLike is also public, so callers can test values on their
 * own.
 */
package net.torlazo.radio.playback.nowplaying

/**
 * Cleans raw playback metadata strings before they can reach the UI.
 */
object NowPlayingNormalizer {
    private val BLANK_LIKE = setOf(
        "", "-", "--", "---", "..", "...", "null", "(null)",
        "n/a", "na", "none", "unknown", "unknown artist", "unknown title",
        "unknown - unknown", "no title", "no artist", "not available"
    )

    private val HTML_ENTITIES = listOf(
        "&amp;" to "&", "&#38;" to "&",
        "&apos;" to "'", "&#39;" to "'",
        "&quot;" to "\"", "&#34;" to "\"",
        "&lt;" to "<", "&gt;" to ">",
        "&nbsp;" to " ", "&#160;" to " "
    )

    private val WRAPPER_PREFIXES = listOf(
        "streamtitle=", "streamtitle:", "title=", "song=", "now playing:", "nowplaying:"
    )

    private val UNICODE_DASHES = setOf(
        '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2015', '\u2212'
    )

    private val UNICODE_SPACES = setOf(
        '\u00A0', '\u2002', '\u2003', '\u2007', '\u2009', '\u200A', '\u202F'
    )

    private val ZERO_WIDTH = setOf('\u200B', '\u200C', '\u200D', '\uFEFF')

    private val CURLY_SINGLE = setOf('\u2018', '\u2019', '\u02BC')
    private val CURLY_DOUBLE = setOf('\u201C', '\u201D')

    /** Returns null when [raw] is blank/sentinel after cleanup. */
    fun normalize(raw: String?): String? {
        if (raw == null) return null

        val sb = StringBuilder(raw.length)
        for (ch in raw) {
            when {
                // Line breaks and tabs become spaces rather than being dropped, so the words on
                // either side stay apart.
                ch == '\r' || ch == '\n' || ch == '\t' -> sb.append(' ')
                ch == '\u0000' -> { /* drop */ }
                // Catches the remaining C0 controls; this relies on \r, \n and \t having been
                // matched by the earlier branch.
                ch.code < 0x20 -> { /* drop other control chars */ }
                ch.code in 0x7F..0x9F -> { /* drop C1 controls */ }
                ch in ZERO_WIDTH -> { /* drop */ }
                ch in UNICODE_SPACES -> sb.append(' ')
                ch in UNICODE_DASHES -> sb.append('-')
                ch in CURLY_SINGLE -> sb.append('\'')
                ch in CURLY_DOUBLE -> sb.append('"')
                else -> sb.append(ch)
            }
        }

        var cleaned = sb.toString()
        // Skips the entity loop entirely when there is no ampersand.
        if (cleaned.indexOf('&') >= 0) {
            for ((entity, replacement) in HTML_ENTITIES) {
                // Entities are replaced in list order, so "&amp;lt;" first becomes "&lt;" and then
                // "<".
                if (cleaned.contains(entity, ignoreCase = true)) {
                    // Matching ignores case, so "&AMP;" is decoded the same as "&amp;".
                    cleaned = cleaned.replace(entity, replacement, ignoreCase = true)
                }
            }
        }

        // Whitespace is collapsed before the prefix check, so "Now   Playing:" still matches "now
        // playing:".
        cleaned = cleaned.replace(Regex("\\s+"), " ").trim()
        val lowered = cleaned.lowercase()

        // Matching uses the lowercased copy. Only the first matching label is removed, so
        // "StreamTitle=Title=X" leaves "Title=X".
        for (prefix in WRAPPER_PREFIXES) {
            if (!lowered.startsWith(prefix)) continue
            cleaned = cleaned.substring(prefix.length).trim()
            break
        }

        cleaned = stripMatchedQuotes(cleaned)

        // Adds spaces around a dash when at least one side already has whitespace, so "A -B"
        // becomes "A - B". A hyphen inside a word, such as "Jay-Z", is left alone.
        cleaned = cleaned.replace(Regex("\\s+-\\s*|\\s*-\\s+"), " - ")
            .replace(Regex("\\s+"), " ")
            .trim()

        // Example: "StreamTitle='unknown'" loses its label and quotes, becomes "unknown" and
        // returns null.
        if (isBlankLike(cleaned)) return null
        return cleaned
    }

    fun isBlankLike(value: String?): Boolean {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return true
        // Collapsing inner whitespace lets "Unknown   Artist" match the set.
        val lower = trimmed.lowercase().replace(Regex("\\s+"), " ").trim()
        if (lower in BLANK_LIKE) return true
        // String consisting only of dashes/dots/spaces/underscores - not a real name.
        return lower.all { it == '-' || it == '.' || it == ' ' || it == '_' }
    }

    private fun stripMatchedQuotes(s: String): String {
        if (s.length < 2) return s
        val first = s.first()
        val last = s.last()
        val matched = setOf(
            '"' to '"', '\'' to '\'', '`' to '`'
        )
        if ((first to last) !in matched) return s
        // When the quote character appears more than twice, as in "'a' and 'b'", the string is
        // returned unchanged.
        if (s.count { it == first } > 2) return s
        return s.substring(1, s.length - 1).trim()
    }
}
