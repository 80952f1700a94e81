package net.torlazo.radio.tv

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Pure Leanback ambient-mode policy + ambient-layer math, kept as small named
 * constants and functions with no UI/Compose/Android dependency.
 */
internal object TvAmbient {

    /** Controls auto-fade window. */
    const val CONTROLS_VISIBLE_MS = 4500L

    /** Manual-entry guard result. */
    enum class ManualEntry { Allowed, NoStation, Casting }

    /**
     * Whether ambient mode may be entered manually right now. A missing
     * station is reported before casting.
     */
    fun manualEntry(hasStation: Boolean, isCasting: Boolean): ManualEntry = when {
        // A missing station wins even while casting, so NoStation is returned whenever both hold.
        !hasStation -> ManualEntry.NoStation
        isCasting -> ManualEntry.Casting
        else -> ManualEntry.Allowed
    }

    /**
     * Whether ambient mode may start automatically: auto-start must be enabled,
     * audio must be playing locally (not casting), the app must be in the
     * foreground, no dialog or editing context may be open, and ambient mode
     * must not already be active.
     */
    fun autoStartEligible(
        option: TvAmbientAutoStart,
        isLocalPlaying: Boolean,
        isCasting: Boolean,
        isForeground: Boolean,
        isDialogOpen: Boolean,
        isEditingContext: Boolean,
        alreadyAmbient: Boolean,
    ): Boolean =
        option != TvAmbientAutoStart.Never &&
            isLocalPlaying &&
            !isCasting &&
            isForeground &&
            !isDialogOpen &&
            !isEditingContext &&
            !alreadyAmbient

    /**
     * Average of [from, to) (clamped to [bands]'s range). 0f if the range is
     * empty. Each value is clamped to 0f..1f before averaging.
     */
    fun bandEnergy(bands: List<Float>, from: Int, to: Int): Float {
        if (bands.isEmpty()) return 0f
        val lo = from.coerceIn(0, bands.size)
        // Clamping hi to at least lo turns a reversed range into an empty one, which returns 0f.
        // With 10 bands, (8, 20) becomes 8..9 and averages two values.
        val hi = to.coerceIn(lo, bands.size)
        if (hi == lo) return 0f
        var sum = 0f
        for (i in lo until hi) sum += bands[i].coerceIn(0f, 1f)
        return (sum / (hi - lo)).coerceIn(0f, 1f)
    }

    /**
     * These ranges assume 32 bands. With 16 bands, mids averages bands 8..15 and highs is always
     * 0f.
     */
    fun bass(bands: List<Float>) = bandEnergy(bands, 0, 8)
    fun mids(bands: List<Float>) = bandEnergy(bands, 8, 20)
    fun highs(bands: List<Float>) = bandEnergy(bands, 20, 32)

    /**
     * Slow, bounded drift offset for a parallax layer. [phase] is measured in
     * full cycles; x follows a sine and y a half-speed cosine, and the result
     * is clamped to [amplitudeDp].
     */
    fun driftOffsetDp(phase: Float, amplitudeDp: Float): Pair<Float, Float> {
        val theta = 2f * PI.toFloat() * phase
        var dx = 0.62f * amplitudeDp * sin(theta)
        // The half-speed cosine means y completes one cycle every 2 phase units, so the path
        // repeats every 2 phases, not 1.
        var dy = amplitudeDp * 0.5f * cos(0.5f * theta + 0.7f)
        val len = hypot(dx, dy)
        // For amplitudeDp >= 0 the vector is at most sqrt(0.62² + 0.5²) ≈ 0.80 × amplitude, so
        // this scaling does not change the result. The len > 0f test keeps the division defined.
        if (len > amplitudeDp && len > 0f) {
            dx *= amplitudeDp / len
            dy *= amplitudeDp / len
        }
        return dx to dy
    }
}
