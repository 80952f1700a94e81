package net.torlazo.radio.tv.visualizer

/**
 * TV visualization motion intensity (CALM / NORMAL / HIGH).
 *
 * Persisted as the enum name; unknown/blank values fall back to [NORMAL].
 */
enum class TvVisualizerIntensity {
    CALM,
    NORMAL,
    HIGH;

    /** Multiplier applied to every motion control (1.0 = NORMAL). */
    val motionScale: Float
        get() = when (this) {
            CALM -> 0.65f
            NORMAL -> 1.0f
            HIGH -> 1.15f
        }

    /** Gain applied to the analyzer magnitudes before rendering. */
    val visualGain: Float
        get() = when (this) {
            CALM -> 0.75f
            NORMAL -> 1.0f
            HIGH -> 1.2f
        }

    /** Multiplies a renderer's beat-pulse so beat response scales too. */
    val beatScale: Float
        get() = when (this) {
            // Every value in these tables stays inside clampScale's 0.3–1.25 range.
            CALM -> 0.35f
            NORMAL -> 1.0f
            HIGH -> 1.15f
        }

    /**
     * Stops at the ends instead of wrapping: HIGH.higher() stays HIGH and CALM.lower() stays CALM.
     */
    fun higher(): TvVisualizerIntensity = entries.getOrNull(ordinal + 1) ?: this
    fun lower(): TvVisualizerIntensity = entries.getOrNull(ordinal - 1) ?: this

    companion object {
        val DEFAULT = NORMAL

        /**
         * Matches on the enum name, so renaming an entry makes stored values fall back to NORMAL.
         */
        fun fromStorage(raw: String?): TvVisualizerIntensity =
            entries.firstOrNull { it.name.equals(raw?.trim(), ignoreCase = true) } ?: DEFAULT

        /**
         * Safety clamp so a corrupted/NaN intensity can never push motion
         * amounts out of range. The enum itself is always within
         * [0.3, 1.25] by construction; this guards the inputs regardless.
         */
        fun clampScale(value: Float): Float =
            if (value.isNaN()) 1.0f else value.coerceIn(0.3f, 1.25f)
    }
}
