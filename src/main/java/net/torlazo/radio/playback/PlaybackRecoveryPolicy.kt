package net.torlazo.radio.playback

/**
 * Stateless rules that drive recovery decisions.
 */
object PlaybackRecoveryPolicy {

    /**
     * True when playback should resume once the network returns: the user wants
     * playback, the last failure was a network failure and there is a station.
     * Never true for a remote cast.
     */
    fun shouldAutoResumeOnNetwork(
        intent: UserPlaybackIntent,
        lastFailureWasNetwork: Boolean,
        hasStation: Boolean,
        isRemoteCast: Boolean = false,
    ): Boolean {
        // Checked first, so a remote cast never auto-resumes, whatever the other flags say.
        if (isRemoteCast) return false
        return intent == UserPlaybackIntent.WantPlaying && lastFailureWasNetwork && hasStation
    }

    /**
     * True when a transient failure should be retried, given the current
     * attempt count. Stops once the attempt budget is exhausted.
     */
    fun shouldKeepRetrying(
        intent: UserPlaybackIntent,
        attemptsUsed: Int,
        maxAttempts: Int,
        isTransient: Boolean,
    ): Boolean {
        // Any intent other than WantPlaying stops retries, even for transient errors.
        if (intent != UserPlaybackIntent.WantPlaying) return false
        if (!isTransient) return false
        // attemptsUsed counts attempts already made. With maxAttempts 3, retries are allowed at 0,
        // 1 and 2 and stop at 3.
        return attemptsUsed < maxAttempts
    }
}
