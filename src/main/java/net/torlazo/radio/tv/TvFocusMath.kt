package net.torlazo.radio.tv

/**
 * Pure focus-visual math for the 10-foot TV shell.
 */
object TvFocusMath {
    const val UNFOCUSED_SCALE: Float = 1.0f
    /**
     * Both scales are 1.0, so focus never changes card size; only outline alpha, width and
     * elevation differ.
     */
    const val FOCUSED_SCALE: Float = 1.0f

    /** Outline alpha: 0.10 idle, 1.0 focused. */
    const val UNFOCUSED_OUTLINE_ALPHA: Float = 0.10f
    const val FOCUSED_OUTLINE_ALPHA: Float = 1.0f

    /** Outline width: 2dp idle, 4dp focused. */
    const val UNFOCUSED_OUTLINE_WIDTH_DP: Int = 2
    const val FOCUSED_OUTLINE_WIDTH_DP: Int = 4
    const val OUTLINE_WIDTH_DP: Int = 4

    /** Elevation: resting cards use 0dp, focused cards use 18dp. */
    const val UNFOCUSED_ELEVATION_DP: Int = 0
    const val FOCUSED_ELEVATION_DP: Int = 18

    /**
     * Returns 1.0f for both cases as literals, without reading the scale constants above.
     */
    fun scaleFor(focused: Boolean): Float = when (focused) {
        true -> 1.0f
        false -> 1.0f
    }

    fun outlineAlphaFor(focused: Boolean): Float =
        if (focused) FOCUSED_OUTLINE_ALPHA else UNFOCUSED_OUTLINE_ALPHA

    fun outlineWidthDpFor(focused: Boolean): Int =
        if (focused) FOCUSED_OUTLINE_WIDTH_DP else UNFOCUSED_OUTLINE_WIDTH_DP

    fun elevationDpFor(focused: Boolean): Int =
        if (focused) FOCUSED_ELEVATION_DP else UNFOCUSED_ELEVATION_DP
}
