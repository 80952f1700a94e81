/*
 * Converts preset minutes into wall-clock deadlines, then works out the remaining time, whether
 * the timer is active or expired, and a countdown string from a deadline and the current time.
 */
package net.torlazo.radio.playback

/**
 * Pure, framework-free helpers for the preset sleep timer.
 */
object SleepTimerLogic {
    val PRESET_MINUTES: List<Int> = listOf(15, 30, 45, 60, 90)

    /** Wall-clock deadline [minutes] after [nowMs]. */
    fun deadlineFromPresetMinutes(minutes: Int, nowMs: Long): Long {
        require(minutes > 0) { "minutes must be positive" }
        // The 60_000L literal widens the product to Long before the add, so a 90-minute preset
        // adds 5,400,000 ms to nowMs.
        return nowMs + (minutes * 60_000L)
    }

    fun remainingMs(deadlineEpochMs: Long?, nowMs: Long): Long {
        // A null or non-positive deadline means no timer is set, so the remaining time reads as
        // zero.
        if (deadlineEpochMs == null || deadlineEpochMs <= 0L) return 0L
        return (deadlineEpochMs - nowMs).coerceAtLeast(0L)
    }

    fun isActive(deadlineEpochMs: Long?, nowMs: Long): Boolean = remainingMs(deadlineEpochMs, nowMs) > 0L

    fun isExpired(deadlineEpochMs: Long?, nowMs: Long): Boolean {
        // Without this guard, a null or zero deadline would compare as long past and report expiry
        // when no timer is set.
        if (deadlineEpochMs == null || deadlineEpochMs <= 0L) return false
        return nowMs >= deadlineEpochMs
    }

    /** Human-friendly countdown as h:mm:ss, or m:ss under an hour. */
    fun formatRemaining(remainingMs: Long): String {
        // Integer division truncates, so 61,999 ms shows as 1:01.
        val totalSec = (remainingMs / 1000L).coerceAtLeast(0L)
        val hours = totalSec / 3600L
        val minutes = (totalSec % 3600L) / 60L
        val seconds = totalSec % 60L
        return if (hours > 0L) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%d:%02d", minutes, seconds)
        }
    }
}
