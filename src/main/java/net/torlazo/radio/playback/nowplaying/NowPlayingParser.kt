package net.torlazo.radio.playback.nowplaying

import net.torlazo.radio.util.TextNormalizer

object NowPlayingParser {

    data class Parsed(val artist: String?, val title: String)

    private const val SEPARATOR = " - "

    /**
     * Splits a display title into artist + title.
     *
     * Station identity is removed only when it appears as the first or last
     * segment of a string with at least three segments.
     *
     * If no separator is present the whole string becomes the title.
     */
    fun parse(
        normalizedRaw: String?,
        stationName: String?,
    ): Parsed? {
        // Null or surrounding whitespace is treated the same as an empty string before the blank
        // check.
        val raw = normalizedRaw?.trim().orEmpty()
        if (NowPlayingNormalizer.isBlankLike(raw)) return null
        val segments = raw.split(SEPARATOR)
        if (segments.size == 1) {
            return Parsed(artist = null, title = raw)
        }
        // Strip an obvious leading or trailing station-name segment. The
        // `size >= 3` guards keep at least two segments.
        val working = segments.toMutableList()
        // Stripping needs at least three segments, so "Radio X - Song" keeps the station as
        // artist, while "Radio X - Artist - Song" becomes artist "Artist" and title "Song".
        if (working.size >= 3 && foldedEquals(working.first(), stationName)) {
            working.removeAt(0)
        }
        if (working.size >= 3 && foldedEquals(working.last(), stationName)) {
            working.removeAt(working.size - 1)
        }
        if (working.size == 1) {
            return Parsed(artist = null, title = working.first().trim())
        }
        val artist = working.first().trim()
        // Later separators stay in the title: "A - B - C" gives artist "A" and title "B - C".
        val title = working.drop(1).joinToString(SEPARATOR).trim()
        // An empty artist or title after trimming falls back to the whole trimmed string as title.
        if (artist.isEmpty() || title.isEmpty()) {
            return Parsed(artist = null, title = raw)
        }
        return Parsed(artist = artist, title = title)
    }

    fun foldedEquals(a: String?, b: String?): Boolean {
        if (a == null || b == null) return false
        val fa = TextNormalizer.fold(a).trim()
        val fb = TextNormalizer.fold(b).trim()
        // A value that is empty after folding never matches, so a blank station name strips
        // nothing.
        return fa.isNotEmpty() && fa == fb
    }

    /**
     * Returns true if the candidate string looks like station identity rather
     * than a track title: it is empty after folding, or it matches the station
     * name or the station country/code after folding.
     */
    fun isStationIdentity(
        value: String?,
        stationName: String?,
        stationCountryOrCode: String?,
    ): Boolean {
        val v = TextNormalizer.fold(value.orEmpty()).trim()
        // A value that is null or empty after folding counts as station identity.
        if (v.isEmpty()) return true
        if (foldedEquals(value, stationName)) return true
        if (foldedEquals(value, stationCountryOrCode)) return true
        return false
    }
}
