/*
 * Builds ordered stream endpoints from a station's trimmed primary and alternate URLs, skipping
 * blanks and repeats.
 */
package net.torlazo.radio.data.model

object StationEndpoints {
    fun forStation(station: RadioStation): List<StationStreamEndpoint> {
        val urls = mutableListOf<String>()
        val primary = station.streamUrl.trim()
        if (primary.isNotEmpty()) {
            urls += primary
        }
        station.alternateStreamUrls
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { alternate ->
                if (alternate !in urls) {
                    urls += alternate
                }
            }

        // Position sets both id and priority: station s with URLs p, a gives s#0 and s#1.
        return urls.distinct().mapIndexed { index, url ->
            StationStreamEndpoint(
                id = "${station.id}#$index",
                stationId = station.id,
                url = url,
                codec = station.codec,
                bitrateKbps = station.bitrateKbps,
                priority = index
            )
        }
    }

    /**
     * Equals forStation's first id, which belongs to an alternate when the primary URL is blank.
     */
    fun primaryEndpointId(stationId: String): String = "$stationId#0"
}
