package net.torlazo.radio.playback.recovery

/**
 * Classification of a playback failure, driving category-specific retry
 * rules.
 */
enum class PlaybackFailureCategory {
    /** Connection issues, DNS failure, socket closed, generic transport I/O. */
    TRANSIENT_NETWORK,

    /** Temporary "try again later" server responses. */
    SERVER_TEMPORARY,

    /** A connection that stayed open but produced no audio. */
    STREAM_STALLED,

    /** A stream that opened and stayed "connected" but provided no audio data at all. */
    SILENT_STREAM,

    /** The stream source genuinely moved or vanished. */
    SOURCE_UNAVAILABLE,

    /** Non-transient HTTP error responses. */
    PERMANENT_HTTP,

    /** A codec/format-level failure that retrying over the same network won't fix. */
    DECODER_UNSUPPORTED,

    /** Nothing else matched. */
    UNKNOWN,
    /**
     * The semicolon closes the entry list so the members below can follow.
     */
    ;

    /**
     * Whether retrying the same endpoint can plausibly succeed. False only
     * where the failure is a configuration/content fact rather than a
     * transient condition.
     */
    val isAutoRetryable: Boolean
        get() = when (this) {
            // Only these two never auto-retry; SOURCE_UNAVAILABLE and UNKNOWN still retry the same
            // endpoint.
            PERMANENT_HTTP, DECODER_UNSUPPORTED -> false
            else -> true
        }

    /**
     * Whether this category is part of the same infinite-retry loop as network
     * outages.
     */
    val isIndefinitelyRetryable: Boolean
        get() = when (this) {
            // This is narrower than isAutoRetryable. SOURCE_UNAVAILABLE and UNKNOWN may retry but
            // stay outside this loop.
            TRANSIENT_NETWORK, SERVER_TEMPORARY, STREAM_STALLED, SILENT_STREAM -> true
            else -> false
        }
}
