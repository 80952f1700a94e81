/*
 * Defines fixed rounded-corner shapes for TV components, so cards, panels, artwork and pills share
 * the same radii.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/** Shared TV corner shapes. */
object TvShapes {
    val card: RoundedCornerShape = RoundedCornerShape(22.dp)

    val panel: RoundedCornerShape = RoundedCornerShape(26.dp)

    val artwork: RoundedCornerShape = RoundedCornerShape(24.dp)

    /** Fully rounded pill shape. */
    val pill: RoundedCornerShape = RoundedCornerShape(999.dp)
}
