package net.torlazo.radio.tv.ui

import androidx.compose.ui.unit.dp

/**
 * Sizing tokens shared by the navigation rail and its tooltip.
 */
internal object TvRailMetrics {
    /** Rail width. */
    val WIDTH = 104.dp

    /** Square navigation/settings button. */
    val ITEM_SIZE = 58.dp

    /** Vertical gap between rail items. */
    val ITEM_GAP = 5.dp

    /** Visual icon size inside each button. */
    val ICON_SIZE = 32.dp

    /** Station logo visual size inside the favorite button. */
    val LOGO_SIZE = 36.dp

    /** Vertical padding of the rail/tooltip column. */
    val V_PADDING = 12.dp

    /** Gap between the rail and the tooltip card. */
    val TOOLTIP_GAP = 10.dp

    /** How long the tooltip stays visible, in milliseconds. */
    const val TOOLTIP_VISIBLE_MS = 2500L
}
