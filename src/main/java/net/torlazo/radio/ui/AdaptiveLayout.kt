/*
 * Picks a navigation rail only when landscape and not compact width.
 */
package net.torlazo.radio.ui

object AdaptiveLayout {
    fun useNavigationRail(isLandscape: Boolean, isCompactWidth: Boolean): Boolean = isLandscape && !isCompactWidth
}
