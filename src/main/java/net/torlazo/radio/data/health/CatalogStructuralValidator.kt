/*
 * Checks each station in a merged catalog for structural problems and rolls the findings into one
 * Summary. validate walks the list once, flagging per-station problems such as blank or malformed
 * URLs (judged by looksLikeValidStreamUrl), repeated alternates and too many endpoints. Across
 * stations it counts ids and normalized primary-stream keys, then reports those seen more than
 * once. Stream comparisons go through StationCatalogMerger.normalizeStream, so two URLs match when
 * their normalized keys are equal. All state lives in locals of one validate call, and per-station
 * results come back sorted by station id.
 */
package net.torlazo.radio.data.health

import java.net.URI

import net.torlazo.radio.data.StationCatalogMerger
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.model.StationEndpoints

/**
 * Pure structural validation of the merged [RadioStation] catalog. No I/O, no radio-browser, no
 * Android types.
 *
 * The URL sanity check below is a small local heuristic for "looks like a sane http(s) URL".
 */
object CatalogStructuralValidator {

    /** Sensible upper bound for primary + alternates + video endpoints. */
    const val MAX_SENSIBLE_ENDPOINTS: Int = 6

    enum class Issue {
        BLANK_ID,
        BLANK_NAME,
        BLANK_PRIMARY_URL,
        MALFORMED_PRIMARY_URL,
        BLANK_ALTERNATE_URL,
        MALFORMED_ALTERNATE_URL,
        PRIMARY_DUPLICATED_IN_ALTERNATES,
        DUPLICATE_ALTERNATE,
        VIDEO_URL_IN_AUDIO_ALTERNATES,
        EXCESSIVE_ENDPOINTS,
    }

    data class StationIssues(
        val stationId: String,
        val name: String,
        val issues: List<Issue>,
    )

    data class Summary(
        val totalStations: Int,
        val stationsWithIssues: Int,
        val issueCounts: Map<Issue, Int>,
        /** Station ids that appear more than once. */
        val duplicateIds: List<String>,
        /** Normalized primary-stream keys that appear on more than one station. */
        val duplicateNormalizedStreams: List<String>,
        /** Distribution of (alternates.size) -> station count. */
        val alternateCountHistogram: Map<Int, Int>,
        val maxEndpoints: Int,
        val perStation: List<StationIssues>,
    )

    /**
     * Local stream-URL heuristic. Accepts only `http` / `https` URLs that parse as a
     * [URI] with a non-blank host. Anything else counts as malformed.
     */
    fun looksLikeValidStreamUrl(url: String): Boolean {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return false
        /**
         * Any exception from parsing, such as a URISyntaxException on spaces or bad characters,
         * counts as malformed instead of propagating.
         */
        val uri = try {
            URI(trimmed)
        } catch (e: Throwable) {
            return false
        }
        /**
         * A URI without a scheme, e.g. "example.com/live", has a null scheme and is rejected;
         * lowercasing lets "HTTPS" pass.
         */
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host
        return !host.isNullOrBlank()
    }

    fun validate(stations: List<RadioStation>): Summary {
        val perStation = ArrayList<StationIssues>()
        val issueCounts = LinkedHashMap<Issue, Int>()
        // Each station passes only distinct issues here, so issueCounts holds the number of
        // stations affected per kind, not raw occurrences.
        fun bump(i: Issue) { issueCounts[i] = (issueCounts[i] ?: 0) + 1 }

        val idSeen = HashMap<String, Int>()
        val streamSeen = HashMap<String, Int>()
        // Sorted map, so the histogram's keys run in ascending order of alternate count.
        val altHistogram = sortedMapOf<Int, Int>()
        var maxEndpoints = 0

        for (s in stations) {
            val issues = ArrayList<Issue>()

            if (s.id.isBlank()) issues += Issue.BLANK_ID
            if (s.name.isBlank()) issues += Issue.BLANK_NAME

            val primary = s.streamUrl.trim()
            if (primary.isEmpty()) {
                issues += Issue.BLANK_PRIMARY_URL
            } else if (!looksLikeValidStreamUrl(primary)) {
                issues += Issue.MALFORMED_PRIMARY_URL
            }

            // Built from the untrimmed URL even when it is blank, so blank primaries also get a
            // key and can be counted as a duplicate stream.
            val primaryKey = StationCatalogMerger.normalizeStream(s.streamUrl)

            val seenAltKeys = HashSet<String>()
            for (raw in s.alternateStreamUrls) {
                val alt = raw.trim()
                if (alt.isEmpty()) {
                    issues += Issue.BLANK_ALTERNATE_URL
                    continue
                }
                if (!looksLikeValidStreamUrl(alt)) issues += Issue.MALFORMED_ALTERNATE_URL
                val key = StationCatalogMerger.normalizeStream(alt)
                // One alternate can trip several checks; an alternate listed twice that also
                // matches the primary adds this issue twice and DUPLICATE_ALTERNATE once, before
                // distinct collapses them.
                if (key == primaryKey) issues += Issue.PRIMARY_DUPLICATED_IN_ALTERNATES
                if (!seenAltKeys.add(key)) issues += Issue.DUPLICATE_ALTERNATE
                val video = s.videoStreamUrl
                if (video != null && StationCatalogMerger.normalizeStream(video) == key) {
                    issues += Issue.VIDEO_URL_IN_AUDIO_ALTERNATES
                }
            }

            // With MAX_SENSIBLE_ENDPOINTS at 6, a station for which StationEndpoints.forStation
            // yields 7 entries is flagged.
            val endpoints = StationEndpoints.forStation(s).size
            if (endpoints > maxEndpoints) maxEndpoints = endpoints
            val alternateCount = s.alternateStreamUrls.size
            altHistogram[alternateCount] = (altHistogram[alternateCount] ?: 0) + 1
            if (endpoints > MAX_SENSIBLE_ENDPOINTS) issues += Issue.EXCESSIVE_ENDPOINTS

            // Blank ids are counted too, so two stations with blank ids appear in duplicateIds.
            idSeen[s.id] = (idSeen[s.id] ?: 0) + 1
            streamSeen[primaryKey] = (streamSeen[primaryKey] ?: 0) + 1

            // distinct keeps first-seen order while dropping repeats collected from the alternate
            // loop.
            for (i in issues.distinct()) bump(i)
            if (issues.isNotEmpty()) {
                perStation += StationIssues(s.id, s.name, issues.distinct())
            }
        }

        // Only keys seen more than once are kept, sorted alphabetically.
        val duplicateIds = idSeen.filterValues { it > 1 }.keys.sorted()
        val duplicateNormalizedStreams = streamSeen.filterValues { it > 1 }.keys.sorted()

        return Summary(
            totalStations = stations.size,
            stationsWithIssues = perStation.size,
            issueCounts = issueCounts,
            duplicateIds = duplicateIds,
            duplicateNormalizedStreams = duplicateNormalizedStreams,
            alternateCountHistogram = altHistogram,
            maxEndpoints = maxEndpoints,
            perStation = perStation.sortedBy { it.stationId },
        )
    }
}
