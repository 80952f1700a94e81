/*
 * The quick player bar shows only when showMiniPlayer is true and the destination is not one of
 * the four in hiddenOn.
 */
package net.torlazo.radio.tv

/** Leanback quick player bar visibility rules (no Compose). */
object TvQuickPlayerBarVisibility {
    private val hiddenOn = setOf(
        TvDestination.Player,
        TvDestination.AmbientVisualizer,
        TvDestination.Root.Settings,
        TvDestination.NumberPresets,
    )

    fun isVisible(
        destination: TvDestination,
        showMiniPlayer: Boolean,
    ): Boolean = showMiniPlayer && destination !in hiddenOn
}
