/*
 * Turns a raw player failure into one fine-grained failure class, which PlaybackFailureClassifier
 * then projects to a coarse category. Classification is a single `when` in which the first
 * matching branch wins, so the branch order decides every overlapping case. The object holds no
 * mutable state, only constants and read-only sets, so calls need no ordering. The two helper
 * methods return fixed classes for timeouts that never reach the error-code path.
 */
package net.torlazo.radio.playback.recovery

/**
 * Maps a raw player error code (plus optional HTTP status and offline flag)
 * onto the fine-grained [PlaybackFailureClass] taxonomy.
 *
 * Order of precedence: offline first, then a known HTTP status, then the
 * player error code; anything unrecognized is [PlaybackFailureClass.UNKNOWN].
 */
object PlaybackFailureTaxonomy {

    /** Player error codes. */
    private const val ERR_BEHIND_LIVE_WINDOW = 1002
    private const val ERR_IO_UNSPECIFIED = 2000
    private const val ERR_IO_NETWORK_CONNECTION_FAILED = 2001
    private const val ERR_IO_NETWORK_CONNECTION_TIMEOUT = 2002
    private const val ERR_IO_INVALID_HTTP_CONTENT_TYPE = 2003
    private const val ERR_IO_BAD_HTTP_STATUS = 2004
    private const val ERR_IO_FILE_NOT_FOUND = 2005
    private const val ERR_IO_NO_PERMISSION = 2006
    private const val ERR_IO_CLEARTEXT_NOT_PERMITTED = 2007
    private const val ERR_IO_READ_POSITION_OUT_OF_RANGE = 2008
    private const val ERR_TIMEOUT = 1003

    private val AUTH_OR_FORBIDDEN_STATUS = setOf(401, 403)
    private val GONE_STATUS = setOf(410)
    private val NOT_FOUND_STATUS = setOf(404, 451)
    private val RATE_LIMIT_STATUS = setOf(429)
    /**
     * 408 and 425 are 4xx codes, but this set is checked before the 400..499 range, so they become
     * HTTP_SERVER_ERROR rather than HTTP_OTHER.
     */
    private val SERVER_ERROR_STATUS = setOf(408, 425, 500, 502, 503, 504, 509, 522, 523, 524)

    fun classify(
        errorCode: Int,
        httpStatus: Int?,
        offline: Boolean,
    ): PlaybackFailureClass = when {
        offline -> PlaybackFailureClass.NETWORK_OFFLINE

        // A status outside 400..599, such as 200 or 302, matches no HTTP branch, so classification
        // falls through to the error code.
        httpStatus != null && httpStatus in AUTH_OR_FORBIDDEN_STATUS ->
            PlaybackFailureClass.HTTP_AUTH_OR_FORBIDDEN
        httpStatus != null && httpStatus in GONE_STATUS ->
            PlaybackFailureClass.HTTP_GONE
        httpStatus != null && httpStatus in NOT_FOUND_STATUS ->
            PlaybackFailureClass.HTTP_NOT_FOUND
        httpStatus != null && httpStatus in RATE_LIMIT_STATUS ->
            PlaybackFailureClass.HTTP_RATE_LIMIT
        httpStatus != null && httpStatus in SERVER_ERROR_STATUS ->
            PlaybackFailureClass.HTTP_SERVER_ERROR
        // Catches 5xx statuses missing from the explicit set; for example, 501 gives
        // HTTP_SERVER_ERROR.
        httpStatus != null && httpStatus in 500..599 ->
            PlaybackFailureClass.HTTP_SERVER_ERROR
        httpStatus != null && httpStatus in 400..499 ->
            PlaybackFailureClass.HTTP_OTHER

        // 2000 is listed here even though the 2000..2999 fallback below would give the same class.
        errorCode == ERR_BEHIND_LIVE_WINDOW ||
            errorCode == ERR_IO_NETWORK_CONNECTION_FAILED ||
            errorCode == ERR_IO_UNSPECIFIED ->
            PlaybackFailureClass.NETWORK_CONNECTION
        errorCode == ERR_IO_NETWORK_CONNECTION_TIMEOUT ||
            errorCode == ERR_TIMEOUT ->
            PlaybackFailureClass.NETWORK_TIMEOUT

        // Reached only when no HTTP branch matched; for example, code 2004 with status 404 has
        // already become HTTP_NOT_FOUND.
        errorCode == ERR_IO_BAD_HTTP_STATUS ||
            errorCode == ERR_IO_INVALID_HTTP_CONTENT_TYPE ->
            PlaybackFailureClass.INVALID_CONTENT
        // Maps to the SOURCE_UNAVAILABLE coarse category through HTTP_NOT_FOUND.
        errorCode == ERR_IO_FILE_NOT_FOUND ->
            PlaybackFailureClass.HTTP_NOT_FOUND
        errorCode == ERR_IO_READ_POSITION_OUT_OF_RANGE ->
            PlaybackFailureClass.SOURCE_REMOVED
        errorCode == ERR_IO_NO_PERMISSION ->
            PlaybackFailureClass.HTTP_AUTH_OR_FORBIDDEN
        errorCode == ERR_IO_CLEARTEXT_NOT_PERMITTED ->
            PlaybackFailureClass.CLEARTEXT_BLOCKED

        // The ranges come after the exact codes, so 2007 stops at CLEARTEXT_BLOCKED, while an
        // unlisted code such as 2010 becomes NETWORK_CONNECTION.
        errorCode in 3000..3999 ->
            PlaybackFailureClass.SOURCE_REMOVED
        errorCode in 4000..4999 ->
            PlaybackFailureClass.DECODER
        errorCode in 2000..2999 ->
            PlaybackFailureClass.NETWORK_CONNECTION

        else -> PlaybackFailureClass.UNKNOWN
    }

    /** Failure class for a stream that did not start playing in time. */
    fun startupTimeout(): PlaybackFailureClass = PlaybackFailureClass.STARTUP_TIMEOUT

    /** Failure class for rebuffering that lasted too long. */
    fun rebufferTimeout(): PlaybackFailureClass = PlaybackFailureClass.REBUFFER_TIMEOUT
}
