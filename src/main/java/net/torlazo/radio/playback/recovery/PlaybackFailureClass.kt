package net.torlazo.radio.playback.recovery

/**
 * Fine-grained classification of a playback failure. [toCategory] maps every
 * fine class to exactly one coarse [PlaybackFailureCategory].
 *
 * This layer keeps the distinctions the coarse category collapses:
 * HTTP 401/403 (auth/forbidden) vs 410 (gone) vs 404/451 (not found),
 * 429 vs 5xx, cleartext-blocked, etc.
 */
enum class PlaybackFailureClass {
    NETWORK_OFFLINE,
    NETWORK_CONNECTION,
    NETWORK_TIMEOUT,
    HTTP_AUTH_OR_FORBIDDEN,
    HTTP_NOT_FOUND,
    HTTP_GONE,
    HTTP_RATE_LIMIT,
    HTTP_SERVER_ERROR,
    HTTP_OTHER,
    INVALID_CONTENT,
    CLEARTEXT_BLOCKED,
    DECODER,
    AUDIO_OUTPUT,
    STARTUP_TIMEOUT,
    REBUFFER_TIMEOUT,
    SOURCE_REMOVED,
    UNKNOWN;

    /**
     * The when has no else branch, so a new enum constant will not compile until it is mapped
     * here.
     */
    fun toCategory(): PlaybackFailureCategory = when (this) {
        NETWORK_OFFLINE,
        NETWORK_CONNECTION,
        NETWORK_TIMEOUT,
        -> PlaybackFailureCategory.TRANSIENT_NETWORK
        HTTP_AUTH_OR_FORBIDDEN,
        HTTP_GONE,
        CLEARTEXT_BLOCKED,
        -> PlaybackFailureCategory.PERMANENT_HTTP
        // Not-found goes to SOURCE_UNAVAILABLE, not PERMANENT_HTTP, unlike 401/403/410.
        HTTP_NOT_FOUND,
        HTTP_OTHER,
        SOURCE_REMOVED,
        -> PlaybackFailureCategory.SOURCE_UNAVAILABLE
        // INVALID_CONTENT counts as a temporary server problem, not a permanent one.
        HTTP_RATE_LIMIT,
        HTTP_SERVER_ERROR,
        INVALID_CONTENT,
        -> PlaybackFailureCategory.SERVER_TEMPORARY
        DECODER,
        AUDIO_OUTPUT,
        -> PlaybackFailureCategory.DECODER_UNSUPPORTED
        STARTUP_TIMEOUT,
        REBUFFER_TIMEOUT,
        -> PlaybackFailureCategory.STREAM_STALLED
        UNKNOWN -> PlaybackFailureCategory.UNKNOWN
    }
}
