package net.torlazo.radio.playback.recovery

import androidx.media3.datasource.HttpDataSource

/**
 * Extracts structured detail (HTTP status code, parsed Retry-After) from a
 * playback failure's cause chain.
 */
object PlaybackErrorDetails {

    /**
     * retryAfterMs is null, not zero, when the header is missing or unparseable.
     */
    data class Http(val status: Int, val retryAfterMs: Long?)

    /**
     * Walks [cause]'s chain (at most 8 levels deep) and returns HTTP
     * status/Retry-After details from the first
     * [HttpDataSource.InvalidResponseCodeException] found, or null if none is
     * present (e.g. a timeout, DNS failure, or decoder error).
     */
    fun fromCause(cause: Throwable?): Http? {
        var t = cause
        var depth = 0
        // Bounded walk so a cyclic cause chain cannot loop forever.
        while (t != null && depth < 8) {
            // The first HTTP exception in the chain wins, even if another one sits deeper.
            if (t is HttpDataSource.InvalidResponseCodeException) {
                return Http(
                    status = t.responseCode,
                    retryAfterMs = parseRetryAfterMs(retryAfterHeader(t.headerFields)),
                )
            }
            t = t.cause
            depth++
        }
        return null
    }

    private fun retryAfterHeader(headers: Map<String, List<String>>?): String? {
        if (headers == null) return null
        // HTTP header names are case-insensitive.
        val entry = headers.entries.firstOrNull { it.key.equals("Retry-After", ignoreCase = true) }
        // When the header repeats, only its first value is used.
        return entry?.value?.firstOrNull()
    }

    /**
     * Parses a seconds-based Retry-After value into milliseconds. Returns null
     * for blank, negative, or non-numeric input. The HTTP-date format of
     * Retry-After is not handled.
     */
    fun parseRetryAfterMs(raw: String?): Long? {
        if (raw == null) return null
        val seconds = raw.trim().toLongOrNull() ?: return null
        if (seconds < 0) return null
        // For example, " 120 " trims to 120 and gives 120,000 ms, while "1.5" or an HTTP date
        // gives null.
        return seconds * 1000
    }
}
