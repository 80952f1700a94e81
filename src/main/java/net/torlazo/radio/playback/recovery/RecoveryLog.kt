package net.torlazo.radio.playback.recovery

import android.util.Log

/**
 * Structured `Log.d` helper for the playback recovery engine.
 *
 * All recovery logging is gated on `Log.isLoggable("RadioRecovery", Log.DEBUG)`.
 *
 * Enable recovery diagnostics:
 * ```
 * adb shell setprop log.tag.RadioRecovery DEBUG
 * adb logcat -s RadioRecovery
 * ```
 */
object RecoveryLog {
    const val TAG = "RadioRecovery"

    /** True if debug logging for the recovery engine is active. */
    val enabled: Boolean get() = Log.isLoggable(TAG, Log.DEBUG)

    fun d(message: String) {
        if (!enabled) return
        Log.d(TAG, message)
    }

    /**
     * Single-line structured event. Example:
     * `recovery available station=... gen=147 category=SERVER_TEMPORARY`
     */
    fun event(
        phase: String,
        stationId: String?,
        generation: Long,
        failureCategory: PlaybackFailureCategory? = null,
        playerErrorCode: Int? = null,
        httpStatus: Int? = null,
        retryAttempt: Int? = null,
        delayMs: Long? = null,
        bufferingDurationMs: Long? = null,
        recovered: Boolean? = null,
    ) {
        // Checked before building the string so nothing is allocated when logging is off.
        if (!enabled) return
        val sb = StringBuilder("recovery ").append(phase)
        // station= is always printed, using "-" when it is null. Null optional fields are left out
        // entirely, so the field order is fixed but its length varies.
        sb.append(" station=").append(stationId ?: "-")
        sb.append(" gen=").append(generation)
        failureCategory?.let { sb.append(" category=").append(it) }
        playerErrorCode?.let { sb.append(" code=").append(it) }
        httpStatus?.let { sb.append(" http=").append(it) }
        retryAttempt?.let { sb.append(" attempt=").append(it) }
        delayMs?.let { sb.append(" delayMs=").append(it) }
        bufferingDurationMs?.let { sb.append(" bufferingMs=").append(it) }
        recovered?.let { sb.append(" recovered=").append(it) }
        Log.d(TAG, sb.toString())
    }
}
