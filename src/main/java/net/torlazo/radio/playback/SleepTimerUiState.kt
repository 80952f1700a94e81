package net.torlazo.radio.playback

/**
 * Immutable UI snapshot of the sleep timer.
 */
data class SleepTimerUiState(
    val deadlineEpochMs: Long? = null,
    val remainingMs: Long = 0L,
    val isActive: Boolean = false,
    val selectedPresetMinutes: Int? = null,
)
