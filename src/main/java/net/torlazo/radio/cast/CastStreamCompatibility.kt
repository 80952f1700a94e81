/*
 * Classifies a stream URL for Cast by string and URI inspection alone, with optional codec text as
 * a second hint. assessUrl runs an ordered chain of checks, and the first match returns. Only the
 * three HTTPS outcomes at the end are marked castable. assess feeds it a station's resolved
 * playback URL, and summarize counts the resulting classes across a station list.
 */
package net.torlazo.radio.cast

import java.net.URI
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.playback.StreamUrlPolicy

/**
 * Rule-based Cast-compatibility heuristics for radio stream URLs.
 *
 * **Never** contacts the network — classification is deterministic from:
 * - scheme (https vs http vs ipv4 host),
 * - URL path hints (.m3u8, .mp3, .aac, container extensions),
 * - coarse codec strings from station metadata.
 */
object CastStreamCompatibility {
    /**
     * Each value matches an exit of assessUrl. NotCastable is reached from three exits: empty
     * input, a local or private target, and a scheme other than https.
     */
    enum class Class {
        /** HTTPS with progressive audio hints. */
        HttpsProgressiveLikely,

        /** HTTPS where the URL or codec suggests HLS. */
        HttpsHlsLikely,

        /** Cleartext HTTP. */
        HttpCleartext,

        /** Literal IPv4 host. */
        IpHost,

        /** Codec or container hints that Cast may not support (purely heuristic). */
        PotentiallyUnsupportedCodec,

        /** HTTPS without a clear format hint; still castable. */
        Uncertain,

        /** Explicitly rejected: local paths, loopback, private targets, non-http(s) scheme, etc. */
        NotCastable,
    }

    /**
     * castable is set in each branch rather than derived from classification. pathHint is
     * lowercased except on the local-or-private exit. codecHint always holds the caller's raw
     * codec text.
     */
    data class Assessment(
        val classification: Class,
        val scheme: String?,
        val host: String?,
        val pathHint: String?,
        val codecHint: String?,
        val castable: Boolean,
        val reason: String,
    )

    /**
     * Assesses the station's resolved playback URL, using the station codec as a hint.
     */
    fun assess(station: RadioStation): Assessment =
        assessUrl(
            url = StreamUrlPolicy.resolvePlaybackUrl(station.streamUrl).url,
            codec = station.codec,
            originalUrl = station.streamUrl,
        )

    /**
     * Order matters here. An http URL with an ogg codec is reported as
     * PotentiallyUnsupportedCodec, not HttpCleartext, because the codec and path checks run before
     * the scheme checks.
     */
    fun assessUrl(
        url: String,
        codec: String? = null,
        originalUrl: String? = null,
    ): Assessment {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) {
            return Assessment(Class.NotCastable, null, null, null, codec, false, "empty url")
        }
        val lower = trimmed.lowercase()
        /**
         * These are plain substring tests on the whole lowercased URL, so a match anywhere counts,
         * including inside a query string. A host starting with 10. stops here before the
         * numeric-host check sees it.
         */
        if (
            lower.startsWith("file:") ||
            lower.startsWith("content:") ||
            lower.startsWith("android.resource:") ||
            lower.contains("://127.") ||
            lower.contains("://localhost") ||
            lower.contains("://10.") ||
            lower.contains("://192.168.") ||
            lower.contains("://172.16.")
        ) {
            return Assessment(
                classification = Class.NotCastable,
                scheme = schemeOf(trimmed),
                host = hostOf(trimmed),
                pathHint = pathOf(trimmed),
                codecHint = codec,
                castable = false,
                reason = "local or private target",
            )
        }

        /**
         * Each helper parses the URL again. Any of them is null when URI rejects the string or the
         * part is absent, as in a relative reference with no scheme.
         */
        val scheme = schemeOf(trimmed)?.lowercase()
        val host = hostOf(trimmed)
        val path = pathOf(trimmed)?.lowercase()
        /**
         * Trimming and lowercasing let " MP3" match "mp3" exactly later on.
         */
        val codecNorm = codec?.trim()?.lowercase()

        if (host != null && host.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$"""))) {
            return Assessment(
                classification = Class.IpHost,
                scheme = scheme,
                host = host,
                pathHint = path,
                codecHint = codec,
                castable = false,
                reason = "IP-literal host",
            )
        }

        /**
         * This is a substring match, so "vorbis/ogg" is caught as well as "ogg". wma is caught
         * only here, since the path check has no .wma case.
         */
        if (
            codecNorm != null &&
            (codecNorm.contains("ogg") || codecNorm.contains("opus") || codecNorm.contains("flac") || codecNorm.contains("wma"))
        ) {
            return Assessment(
                classification = Class.PotentiallyUnsupportedCodec,
                scheme = scheme,
                host = host,
                pathHint = path,
                codecHint = codec,
                castable = false,
                reason = "codec $codecNorm often unsupported on Cast",
            )
        }

        if (path != null && (path.endsWith(".ogg") || path.endsWith(".opus") || path.endsWith(".flac"))) {
            return Assessment(
                classification = Class.PotentiallyUnsupportedCodec,
                scheme = scheme,
                host = host,
                pathHint = path,
                codecHint = codec,
                castable = false,
                reason = "path suggests unsupported container",
            )
        }

        if (scheme == "http") {
            return Assessment(
                classification = Class.HttpCleartext,
                scheme = scheme,
                host = host,
                pathHint = path,
                codecHint = codec,
                castable = false,
                reason = "HTTP cleartext",
            )
        }

        /**
         * Anything else ends here, including a null scheme from a parse failure or a relative
         * reference.
         */
        if (scheme != "https") {
            return Assessment(
                classification = Class.NotCastable,
                scheme = scheme,
                host = host,
                pathHint = path,
                codecHint = codec,
                castable = false,
                reason = "unsupported scheme",
            )
        }

        return when {
            // HLS is tested before the progressive hints, so a .m3u8 URL with codec "mp3" is
            // HttpsHlsLikely. The codec must equal "hls" exactly.
            path?.contains(".m3u8") == true || lower.contains("m3u8") || codecNorm == "hls" ->
                Assessment(
                    classification = Class.HttpsHlsLikely,
                    scheme = scheme,
                    host = host,
                    pathHint = path,
                    codecHint = codec,
                    castable = true,
                    reason = "HTTPS HLS",
                )

            // && binds tighter than ||, so the codec equalities apply even when path is null. A
            // codec such as "mp3 128k" fails them and, without a path hint, lands in Uncertain.
            path != null && (
                path.endsWith(".mp3") ||
                    path.endsWith(".aac") ||
                    path.endsWith(".m4a") ||
                    path.endsWith(".mp4") ||
                    path.contains("/mp3") ||
                    path.contains("mpeg")
                ) || codecNorm == "mp3" || codecNorm == "aac" || codecNorm == "mp4a" ->
                Assessment(
                    classification = Class.HttpsProgressiveLikely,
                    scheme = scheme,
                    host = host,
                    pathHint = path,
                    codecHint = codec,
                    castable = true,
                    reason = "HTTPS progressive audio",
                )

            else ->
                Assessment(
                    classification = Class.Uncertain,
                    scheme = scheme,
                    host = host,
                    pathHint = path,
                    codecHint = codec,
                    castable = true,
                    reason = "HTTPS without clear extension",
                )
        }
    }

    /**
     * The map is seeded with every class before counting, so the result lists every class in
     * declaration order, with zero for unseen ones. An empty list gives all zeros.
     */
    fun summarize(stations: List<RadioStation>): Map<Class, Int> {
        val counts = LinkedHashMap<Class, Int>()
        for (entry in Class.entries) {
            counts[entry] = 0
        }
        for (station in stations) {
            val c = assess(station).classification
            counts[c] = counts.getOrDefault(c, 0) + 1
        }
        return counts
    }

    /**
     * URI throws on malformed syntax such as unencoded spaces, and runCatching turns that into
     * null.
     */
    private fun schemeOf(url: String): String? =
        runCatching { URI(url).scheme }.getOrNull()

    private fun hostOf(url: String): String? =
        runCatching { URI(url).host }.getOrNull()

    private fun pathOf(url: String): String? =
        runCatching { URI(url).path }.getOrNull()
}
