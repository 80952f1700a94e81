package net.torlazo.radio.playback.recovery

/**
 * Whether a [PlaybackFailureCategory] failure justifies switching to a
 * different endpoint *immediately*, skipping the retry window on the current
 * one. This is deliberately narrow: never while offline, and otherwise only
 * for HTTP 404/410 or the [PlaybackFailureCategory.SOURCE_UNAVAILABLE] and
 * [PlaybackFailureCategory.DECODER_UNSUPPORTED] categories.
 */
object EndpointFailoverPolicy {

    /** True when [category] (or its [httpStatus]) should skip same-endpoint retries. */
    fun isImmediateFailoverEligible(
        category: PlaybackFailureCategory,
        httpStatus: Int?,
        offline: Boolean,
    ): Boolean {
        // Offline is checked first, so it blocks a switch even for a 404 or 410.
        if (offline) return false
        return when {
            // Status wins over category: a 404 or 410 is eligible whatever category it came with.
            httpStatus == 404 -> true
            httpStatus == 410 -> true
            category == PlaybackFailureCategory.SOURCE_UNAVAILABLE -> true
            category == PlaybackFailureCategory.DECODER_UNSUPPORTED -> true
            else -> false
        }
    }
}
