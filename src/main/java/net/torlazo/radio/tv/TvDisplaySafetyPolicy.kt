/*
 * Maps time since the last interaction to an idle state, then maps that state to alpha values that
 * dim chrome first and fade static content only in deep idle.
 */
package net.torlazo.radio.tv

/** Display-safety policy for long-running TV UI surfaces. */
object TvDisplaySafetyPolicy {
    const val IDLE_MS: Long = 45_000L
    const val DEEP_IDLE_MS: Long = 3 * 60_000L

    /**
     * The deeper threshold is checked first, so 200000 ms gives DEEP_IDLE, 50000 ms gives IDLE,
     * and negative values give ACTIVE.
     */
    fun stateFor(elapsedSinceInteractionMs: Long): TvDisplayIdleState = when {
        elapsedSinceInteractionMs >= DEEP_IDLE_MS -> TvDisplayIdleState.DEEP_IDLE
        elapsedSinceInteractionMs >= IDLE_MS -> TvDisplayIdleState.IDLE
        else -> TvDisplayIdleState.ACTIVE
    }

    fun chromeAlpha(state: TvDisplayIdleState): Float = when (state) {
        TvDisplayIdleState.ACTIVE -> 1f
        TvDisplayIdleState.IDLE -> 0.35f
        TvDisplayIdleState.DEEP_IDLE -> 0.12f
    }

    fun staticContentAlpha(state: TvDisplayIdleState): Float = when (state) {
        TvDisplayIdleState.ACTIVE,
        TvDisplayIdleState.IDLE -> 1f
        TvDisplayIdleState.DEEP_IDLE -> 0.30f
    }
}
