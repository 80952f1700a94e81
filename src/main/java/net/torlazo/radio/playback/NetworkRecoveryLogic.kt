package net.torlazo.radio.playback

/**
 * Decides whether a playback failure looks like a network (transport) problem.
 */
object NetworkRecoveryLogic {

    /**
     * Playback error codes that count as network failures when they are also transient.
     */
    private val NETWORKISH_CODES: Set<Int> = setOf(
        2000,
        2001,
        2002,
        2004,
        2005,
        1003,
    )

    /**
     * Returns true when [offline] is set, or when [errorCode] is both a transient
     * error code and one of the network-related codes.
     */
    fun isLikelyNetworkFailure(errorCode: Int?, offline: Boolean): Boolean {
        // Offline wins whatever the error code, including a null code.
        if (offline) return true
        if (errorCode == null) return false
        // Both checks must pass. A transient code outside NETWORKISH_CODES, such as 2003, is not
        // treated as a network failure.
        return PlaybackRetryPolicy.isTransientErrorCode(errorCode) &&
            errorCode in NETWORKISH_CODES
    }
}
