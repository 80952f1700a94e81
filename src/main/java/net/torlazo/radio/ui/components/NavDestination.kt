package net.torlazo.radio.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import net.torlazo.radio.ui.MainTab

/**
 * Shared with MainBottomNavBar.kt; MainNavigationRail.kt keeps its own RailDestination.
 */
internal data class NavDestination(
    val tab: MainTab,
    val icon: ImageVector,
    val labelRes: Int,
    val tag: String
)
