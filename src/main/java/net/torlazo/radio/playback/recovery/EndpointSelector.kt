package net.torlazo.radio.playback.recovery

import net.torlazo.radio.data.model.StationStreamEndpoint

/**
 * Picks the next endpoint to try within a cycle: an untried, healthy endpoint
 * if one exists, otherwise an untried (though currently quarantined) one, and
 * only once every endpoint in the cycle has been attempted does it reset and
 * wrap back to the first healthy endpoint by priority -- re-establishing
 * failback.
 */
object EndpointSelector {
    fun pick(
        endpoints: List<StationStreamEndpoint>,
        attemptedInCycle: Set<String>,
        isAvailable: (String) -> Boolean,
    ): StationStreamEndpoint? {
        if (endpoints.isEmpty()) return null
        val untried = endpoints.filter { it.id !in attemptedInCycle }
        // Once every endpoint has been attempted, the full list is the pool again, so wrapping
        // needs no reset of attemptedInCycle by the caller.
        val candidatePool = if (untried.isNotEmpty()) untried else endpoints
        val healthy = candidatePool.filter { isAvailable(it.id) }
        // Prefer a healthy endpoint; if none are healthy this cycle, fall back
        // to retrying one anyway rather than refusing to reconnect entirely.
        val pool = healthy.ifEmpty { candidatePool }
        // The lowest priority value wins; ties go to the earliest endpoint in list order.
        return pool.minByOrNull { it.priority }
    }
}
