package net.torlazo.radio.tv.visualizer

/**
 * Pure gate for "may the ambient auto preset-changer run right now?" — the
 * single policy behind the ambient auto-change timer.
 */
internal object TvAutoChangeGate {

    /**
     * Every condition must hold. Casting, any open selector or dialog, a playback error, or an
     * interval outside SUPPORTED_SECONDS (such as a stale stored value) keeps the timer off.
     */
    fun enabled(
        mode: TvVisualizerPresetMode,
        ambientOpen: Boolean,
        isResumed: Boolean,
        isLocalPlaying: Boolean,
        isCasting: Boolean,
        isSelectorOpen: Boolean,
        isDialogOpen: Boolean,
        hasPlaybackError: Boolean,
        intervalSeconds: Int,
    ): Boolean =
        mode.isAutomatic &&
            ambientOpen &&
            isResumed &&
            isLocalPlaying &&
            !isCasting &&
            !isSelectorOpen &&
            !isDialogOpen &&
            !hasPlaybackError &&
            intervalSeconds in TvVisualizerAutoInterval.SUPPORTED_SECONDS
}
