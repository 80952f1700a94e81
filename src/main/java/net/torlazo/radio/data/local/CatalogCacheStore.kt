/*
 * Writes a station list as hand-built JSON and reads it back through StationJsonParser. write
 * encodes into a temporary file first and only then replaces the cache file, by rename or, when
 * that fails, by copy and delete. encode turns each station into an ordered map and serialises it
 * through appendValue, which leaves out object fields whose value is null.
 */
package net.torlazo.radio.data.local

import java.io.File
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.model.StationThemeHint

/**
 * Disk cache of the last remote catalog, kept as one JSON file in [dir] in the camelCase form that
 * [StationJsonParser] reads back.
 */
class CatalogCacheStore(
    private val dir: File,
    private val parser: StationJsonParser = StationJsonParser(),
) {
    /**
     * Computed on each access from dir and FILE_NAME; it is only a path, so nothing is opened
     * here.
     */
    private val file: File get() = File(dir, FILE_NAME)

    /** The cached stations, or null when there is no cache or it holds no readable station. */
    fun read(): List<RadioStation>? {
        val f = file
        if (!f.isFile) return null
        // A parse that yields no stations reads as null, the same as a missing file.
        return parser.parseList(f.readText(Charsets.UTF_8)).takeIf { it.isNotEmpty() }
    }

    /** Replaces the cache with [stations]. Never throws; a failed write leaves the old file. */
    fun write(stations: List<RadioStation>) {
        // runCatching absorbs every failure, including one while encoding, so write always returns
        // normally.
        runCatching {
            dir.mkdirs()
            val tmp = File(dir, "$FILE_NAME.tmp")
            tmp.writeText(encode(stations), Charsets.UTF_8)
            // When the rename fails, the copy overwrites the cache file and the temporary file is
            // then removed.
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        }
    }

    private fun encode(stations: List<RadioStation>): String = buildString {
        append("{\"stations\":[")
        stations.forEachIndexed { index, s ->
            if (index > 0) append(',')
            // The linked map fixes the key order of the output; "theme" holds a nested map or
            // null.
            val fields = linkedMapOf<String, Any?>(
                "id" to s.id,
                "name" to s.name,
                "streamUrl" to s.streamUrl,
                "logoUrl" to s.logoUrl,
                "homepageUrl" to s.homepageUrl,
                "country" to s.country,
                "countryCode" to s.countryCode,
                "language" to s.language,
                "tags" to s.tags,
                "codec" to s.codec,
                "bitrateKbps" to s.bitrateKbps,
                "isCurated" to s.isCurated,
                "videoStreamUrl" to s.videoStreamUrl,
                "posterUrl" to s.posterUrl,
                "theme" to s.theme?.let(::themeFields),
                "category" to s.category,
                "alternateStreamUrls" to s.alternateStreamUrls,
            )
            appendValue(fields)
        }
        append("]}")
    }

    private fun themeFields(t: StationThemeHint): Map<String, Any?> = linkedMapOf(
        "accent" to t.accent,
        "accent2" to t.accent2,
        "accent3" to t.accent3,
        "page" to t.page,
        "panel" to t.panel,
        "primary" to t.primary,
        "secondary" to t.secondary,
        "background" to t.background,
    )

    private fun StringBuilder.appendValue(value: Any?) {
        when (value) {
            // Null is written only for list elements or a top-level value, since map entries with
            // null values are skipped below.
            null -> append("null")
            is String -> appendString(value)
            is Number, is Boolean -> append(value.toString())
            is Map<*, *> -> {
                append('{')
                var first = true
                for ((k, v) in value) {
                    // Null members are left out rather than written as null; for example, a
                    // station without a logoUrl gets no logoUrl key at all.
                    if (v == null) continue
                    if (!first) append(',')
                    first = false
                    appendString(k.toString())
                    append(':')
                    appendValue(v)
                }
                append('}')
            }
            is List<*> -> {
                append('[')
                value.forEachIndexed { i, v ->
                    if (i > 0) append(',')
                    appendValue(v)
                }
                append(']')
            }
            else -> appendString(value.toString())
        }
    }

    private fun StringBuilder.appendString(s: String) {
        append('"')
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }

    companion object {
        const val FILE_NAME = "catalog.json"
    }
}
