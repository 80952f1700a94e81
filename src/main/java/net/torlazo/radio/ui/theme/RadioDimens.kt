/*
 * Fixed corner radii, spacing steps and component sizes in dp, held in one object so layouts share
 * a single scale.
 */
package net.torlazo.radio.ui.theme

import androidx.compose.ui.unit.dp

object RadioDimens {
    val radiusSm = 12.dp
    val radiusMd = 18.dp
    val radiusLg = 24.dp
    val radiusXl = 28.dp
    /**
     * RoundedCornerShape clamps each corner to half the shape's smaller side, so 999.dp gives
     * fully rounded ends.
     */
    val radiusPill = 999.dp

    val spaceXs = 4.dp
    val spaceSm = 8.dp
    val spaceMd = 12.dp
    val spaceLg = 16.dp
    val spaceXl = 20.dp
    val spaceXxl = 28.dp

    val touchTarget = 48.dp
    val playButton = 72.dp
    val artworkPlayer = 220.dp
    val artworkCarousel = 72.dp
    val miniPlayerHeight = 72.dp

    val glassBorder = 1.dp
    val scrollBottomInset = 96.dp

    val maxContentWidth = 840.dp
    val playerMaxContentWidth = 560.dp
}
