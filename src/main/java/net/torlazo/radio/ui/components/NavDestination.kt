package net.torlazo.radio.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

import net.torlazo.radio.ui.MainTab

/**
 * Private to this file, so MainNavigationRail.kt cannot use it and keeps its own RailDestination.
 */
private data class NavDestination(
    val tab: MainTab,
    val icon: ImageVector,
    val labelRes: Int,
    val tag: String
)
