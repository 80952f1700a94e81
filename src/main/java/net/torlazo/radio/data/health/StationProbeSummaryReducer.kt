/*
 * Folds the probe outcomes of one station's endpoints into one StationProbeSummary by checking
 * which result kinds occur among them.
 */
package net.torlazo.radio.data.health

object StationProbeSummaryReducer {

    private val STRONG_FAILURE = setOf(
        StreamProbeResult.HTTP_ERROR,
        StreamProbeResult.INVALID_URL,
        StreamProbeResult.DNS_ERROR,
        StreamProbeResult.TLS_ERROR,
        StreamProbeResult.REDIRECT,
    )

    fun reduce(endpointOutcomes: List<StreamProbeOutcome>): StationProbeSummary {
        if (endpointOutcomes.isEmpty()) return StationProbeSummary.UNKNOWN
        val results = endpointOutcomes.map { it.result }
        val anyPlayable = results.any { it == StreamProbeResult.PLAYABLE }
        val anyStrongFailure = results.any { it in STRONG_FAILURE }
        val anySoft = results.any { it == StreamProbeResult.TIMEOUT || it == StreamProbeResult.UNKNOWN }
        return when {
            // Only an all-PLAYABLE list is PLAYABLE; e.g. PLAYABLE plus TIMEOUT gives
            // PARTIALLY_PLAYABLE.
            anyPlayable && !anyStrongFailure && !anySoft -> StationProbeSummary.PLAYABLE
            anyPlayable -> StationProbeSummary.PARTIALLY_PLAYABLE
            // Any TIMEOUT or UNKNOWN keeps strong failures from reading as UNAVAILABLE, e.g.
            // DNS_ERROR plus TIMEOUT gives UNKNOWN.
            anyStrongFailure && !anySoft -> StationProbeSummary.UNAVAILABLE
            else -> StationProbeSummary.UNKNOWN
        }
    }
}
