package net.torlazo.radio.playback

import kotlinx.coroutines.flow.Flow

/**
 * Persists wall-clock expiry for the active preset sleep timer.
 */
interface SleepTimerStore {
    val sleepTimerDeadlineEpochMs: Flow<Long?>

    /**
     * The manager treats null or non-positive values as no active timer.
     */
    suspend fun setSleepTimerDeadline(deadlineEpochMs: Long?)

    suspend fun clearSleepTimerDeadline()
}
