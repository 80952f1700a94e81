package net.torlazo.radio.tv.visualizer

/**
 * Pure planner for how the ambient visualizer blends two themes.
 *
 * Any change that involves an OpenGL renderer uses [TransitionKind.DARK_FADE];
 * changes between non-GL renderers (or to the same id) use
 * [TransitionKind.CROSSFADE].
 */
internal object TvPresetTransition {
    /**
     * DURATION_MS must stay at twice DARK_HALF_MS. Otherwise darkFadeCover would not reach 0
     * exactly when isComplete turns true.
     */
    const val DURATION_MS = 1_000L

    /** First half of a dark-fade: outgoing theme fading to black. */
    const val DARK_HALF_MS = 500L

    fun plan(fromId: String, toId: String): TransitionKind {
        // The same id returns early without looking either preset up.
        if (fromId == toId) return TransitionKind.CROSSFADE
        val fromRenderer = TvVisualizerPresets.byId(fromId).rendererKind
        val toRenderer = TvVisualizerPresets.byId(toId).rendererKind
        val fromGl = fromRenderer == TvVisualizerRendererKind.OpenGl
        val toGl = toRenderer == TvVisualizerRendererKind.OpenGl
        // An OpenGL surface on either side forces DARK_FADE. Only a change between two non-GL
        // renderers crossfades.
        return if (fromGl || toGl) TransitionKind.DARK_FADE else TransitionKind.CROSSFADE
    }

    /**
     * Whether a DARK_FADE is past its fade-to-black half, so the views can
     * swap from `from` to `to` underneath the full cover.
     */
    fun darkFadeSwapDue(elapsedMs: Long): Boolean =
        elapsedMs >= DARK_HALF_MS

    /**
     * Opacity of the full-screen black dark-fade cover given elapsed ms: `0f`
     * at start, rising to `1f` at [DARK_HALF_MS], decreasing back to `0f` by
     * [DURATION_MS]. Clamped to `[0f, 1f]`.
     */
    fun darkFadeCover(elapsedMs: Long): Float {
        // A negative elapsed time counts as 0, so the cover starts clear. For example, 250 ms
        // gives 0.5, 500 ms gives 1, 750 ms gives 0.5, and 1000 ms or more gives 0.
        val e = elapsedMs.coerceAtLeast(0L)
        return if (e <= DARK_HALF_MS) {
            (e.toFloat() / DARK_HALF_MS.toFloat()).coerceIn(0f, 1f)
        } else {
            (1f - (e - DARK_HALF_MS).toFloat() / DARK_HALF_MS.toFloat()).coerceIn(0f, 1f)
        }
    }

    /** Opacity of the catching-up incoming surface during a CROSSFADE. */
    fun crossfadeIncomingAlpha(elapsedMs: Long): Float =
        (elapsedMs.coerceAtLeast(0L).toFloat() / DURATION_MS.toFloat()).coerceIn(0f, 1f)

    /**
     * Used by tick to settle the state. Both fade kinds share the 1000 ms span.
     */
    fun isComplete(elapsedMs: Long): Boolean = elapsedMs >= DURATION_MS
}
