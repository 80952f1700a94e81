/*
 * Draws a vertical navigation rail with five fixed app tabs, highlights the tab equal to
 * selectedTab, and reports taps through onTabSelected. The rail holds no selection state, so the
 * highlight moves only when the caller passes a new selectedTab after the callback. Each entry
 * comes from a RailDestination, and all colors come from the given StationTheme.
 */
package net.torlazo.radio.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag

import net.torlazo.radio.R
import net.torlazo.radio.ui.MainTab
import net.torlazo.radio.ui.theme.StationTheme

@Composable
fun MainNavigationRail(
    selectedTab: MainTab,
    theme: StationTheme,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // List order is the top-to-bottom order on screen, so reordering these entries reorders the
    // rail.
    val items = listOf(
        RailDestination(MainTab.RecentlyPlayed, Icons.Default.History, R.string.tab_recently_played, "tab_recently_played"),
        RailDestination(MainTab.Stations, Icons.Default.Radio, R.string.tab_stations, "tab_stations"),
        RailDestination(MainTab.Player, Icons.Default.GraphicEq, R.string.tab_player, "tab_player"),
        RailDestination(MainTab.Favorites, Icons.Default.Favorite, R.string.tab_favorites, "tab_favorites"),
        RailDestination(MainTab.Settings, Icons.Default.Settings, R.string.tab_settings, "tab_settings")
    )

    // Zero window insets mean the rail adds no system-bar padding of its own, so any inset
    // handling must come through the caller's modifier.
    NavigationRail(
        modifier = modifier.semantics(mergeDescendants = false) { testTag = "nav_rail" },
        containerColor = theme.panel.copy(alpha = 0.92f),
        contentColor = theme.textMain,
        header = null,
        windowInsets = WindowInsets(0, 0, 0, 0)
    ) {
        items.forEach { item ->
            val selected = selectedTab == item.tab
            // The localized label is passed only as the icon's description, since no label slot is
            // given to the item.
            val label = stringResource(item.labelRes)
            val colors = NavigationRailItemDefaults.colors(
                selectedIconColor = theme.accent,
                indicatorColor = theme.accent.copy(alpha = 0.18f),
                unselectedIconColor = theme.textMuted
            )
            NavigationRailItem(
                selected = selected,
                onClick = { onTabSelected(item.tab) },
                icon = { Icon(item.icon, label) },
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // The node description is the tag string, such as "tab_stations", not the
                    // localized label.
                    contentDescription = item.tag
                    // The receiver is named here because the local val selected shadows the
                    // semantics property of the same name.
                    this.selected = selected
                    testTag = item.tag
                },
                colors = colors
            )
        }
    }
}

/**
 * Holds one rail entry, and the private scope keeps it inside this file.
 */
private data class RailDestination(
    val tab: MainTab,
    val icon: ImageVector,
    @StringRes val labelRes: Int,
    val tag: String
)
