package net.torlazo.radio.playback.recovery

/**
 * Thresholds and decision logic for [SilenceWatchdog]: audio is treated as
 * silent when its RMS stays below [SILENCE_RMS_THRESHOLD] for at least
 * [SILENCE_CONFIRM_MS].
 */
object SilenceWatchdogPolicy {
    /**
     * Compared with RMS on the normalized -1..1 scale, for both 16-bit and float input.
     */
    const val SILENCE_RMS_THRESHOLD = 0.01f
    const val SILENCE_CONFIRM_MS = 20_000L

    /**
     * @param nowMs current clock time, supplied by the caller.
     * @param lastAudibleAtMs last time a sample block measured at or above
     *   [SILENCE_RMS_THRESHOLD].
     */
    fun shouldConfirmSilence(
        nowMs: Long,
        lastAudibleAtMs: Long,
    ): Boolean = nowMs - lastAudibleAtMs >= SILENCE_CONFIRM_MS
}
