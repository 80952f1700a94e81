package net.torlazo.radio.tv.home

/**
 * Builds and parses the inbound play URI:
 *   `radioplayer://play/station/<id>`
 *   `radioplayer://play/station/<id>?source=tv_home`
 *
 * Purely structural: scheme, host, the `station/` path, the id shape, and
 * query-key rejection. A `url`/`stream`/`uri` query parameter is rejected,
 * not honoured.
 */
object TvHomeDeepLink {

    /** The SCHEME/HOST/PATH of the play URI. */
    const val SCHEME = "radioplayer"
    const val HOST = "play"
    const val PATH_PREFIX = "station" // radioplayer://play/station/<id>

    /** The only inbound query key that is read. */
    const val PARAM_SOURCE = "source"
    const val SOURCE_TV_HOME = "tv_home"

    /** Upper bound on a station id's length. */
    const val MAX_STATION_ID_LEN = 128

    sealed interface Result {
        /** A well-formed play request. [stationId] is structurally valid. */
        data class Play(val stationId: String, val source: String?) : Result
        /** Anything else — malformed, wrong scheme/host/path, or a bad id. */
        data class Invalid(val reason: String) : Result
    }

    /**
     * Build a `play` URI from an id, percent-encoding the path segment. A null
     * or blank [source] leaves the query off.
     */
    fun buildPlayUri(stationId: String, source: String? = SOURCE_TV_HOME): String {
        val encodedId = encodeSegment(stationId)
        val base = "$SCHEME://$HOST/$PATH_PREFIX/$encodedId"
        return if (source.isNullOrBlank()) base else "$base?$PARAM_SOURCE=${encodeSegment(source)}"
    }

    /**
     * Parse an inbound URI string. Pure: no Android framework types, so it is
     * unit-testable off-device.
     */
    fun parse(uriString: String?): Result {
        val raw = uriString?.trim().orEmpty()
        if (raw.isEmpty()) return Result.Invalid("empty")

        val schemeSep = raw.indexOf("://")
        if (schemeSep <= 0) return Result.Invalid("no scheme")
        val scheme = raw.substring(0, schemeSep).lowercase()
        if (scheme != SCHEME) return Result.Invalid("wrong scheme: $scheme")

        val afterScheme = raw.substring(schemeSep + 3)

        // Split query, if any (the only query key read is `source`).
        val queryStart = afterScheme.indexOf('?')
        val pathPart = if (queryStart >= 0) afterScheme.substring(0, queryStart) else afterScheme
        val queryPart = if (queryStart >= 0) afterScheme.substring(queryStart + 1) else ""
        val params = parseQuery(queryPart)

        // Reject stream/URL-ish parameters outright.
        if (params.keys.any { it.equals("url", true) || it.equals("stream", true) || it.equals("uri", true) }) {
            return Result.Invalid("stream-url parameter forbidden")
        }

        val segments = pathPart.split('/').filter { it.isNotEmpty() }

        // radioplayer://play/station/<id>
        if (segments.size < 3) return Result.Invalid("too few path segments")
        if (!segments[0].equals(HOST, true)) return Result.Invalid("wrong host: ${segments[0]}")
        if (!segments[1].equals(PATH_PREFIX, true)) return Result.Invalid("wrong path: ${segments[1]}")

        val stationId = decodeSegment(segments[2])
        if (!isStructurallyValidStationId(stationId)) return Result.Invalid("bad station id")
        if (segments.size > 3) return Result.Invalid("trailing path segments")

        return Result.Play(stationId, params[PARAM_SOURCE]?.ifBlank { null })
    }

    /**
     * A station id is valid when it is non-empty (after trim), within
     * [MAX_STATION_ID_LEN], and free of any `://`, path separators,
     * query/fragment markers, whitespace, or ASCII control characters.
     * Ids are otherwise opaque.
     */
    fun isStructurallyValidStationId(id: String?): Boolean {
        val v = id?.trim().orEmpty()
        if (v.isEmpty() || v.length > MAX_STATION_ID_LEN) return false
        if (v.contains("://")) return false
        return v.none { it == '/' || it == '\\' || it == '?' || it == '#' || it.isWhitespace() || it.code < 0x20 }
    }

    // ── tiny percent-codec (no java.net.URLEncoder/URLDecoder to keep this
    //    Android-free and unit-testable on a bare JVM). ────────────────────

    private fun parseQuery(query: String): Map<String, String> {
        if (query.isEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = if (eq >= 0) pair.substring(0, eq) else pair
            val value = if (eq >= 0) pair.substring(eq + 1) else ""
            out[decodeSegment(key)] = decodeSegment(value)
        }
        return out
    }

    /** Percent-encode UTF-8 bytes, leaving only letters, digits and `-_.~` bare. */
    private fun encodeSegment(s: String): String {
        val sb = StringBuilder(s.length + 8)
        for (ch in s) {
            val keep = ch.isLetterOrDigit() || ch == '-' || ch == '_' || ch == '.' || ch == '~'
            if (keep) sb.append(ch)
            else for (b in ch.toString().toByteArray(Charsets.UTF_8)) {
                sb.append('%')
                sb.append(HEX[(b.toInt() ushr 4) and 0xF])
                sb.append(HEX[b.toInt() and 0xF])
            }
        }
        return sb.toString()
    }

    /** Percent-decode (and `+` → space), UTF-8. A malformed escape keeps its `%`. */
    private fun decodeSegment(s: String): String {
        if (!s.contains('%') && !s.contains('+')) return s
        val bytes = ArrayList<Byte>(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c == '%' -> {
                    val hex = s.substring(i + 1, minOf(i + 3, s.length))
                    val v = hex.toIntOrNull(16)
                    if (hex.length == 2 && v != null) { bytes.add(v.toByte()); i += 3 }
                    else { bytes.add('%'.code.toByte()); i += 1 }
                }
                c == '+' -> { bytes.add(' '.code.toByte()); i += 1 }
                else -> {
                    for (b in c.toString().toByteArray(Charsets.UTF_8)) bytes.add(b)
                    i += 1
                }
            }
        }
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    private const val HEX = "0123456789ABCDEF"
}
