/*
 * Draws the app's bottom navigation as a translucent bar holding two icon buttons on each side of
 * a reserved gap, with a larger filled Player button layered over the middle. Each button compares
 * its own tab with the caller's selectedTab to choose its colour and its selected state for
 * accessibility. No tab state lives here: every tap only reports a MainTab through onTabSelected,
 * and the caller must pass the new selectedTab back in. The four side buttons share one helper,
 * fed by two lists whose order is their left-to-right order.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp

import kotlin.collections.listOf

import net.torlazo.radio.R
import net.torlazo.radio.ui.MainTab
import net.torlazo.radio.ui.theme.StationTheme

/**
 * 4 side slots (Recently Played · Stations · Favorites · Settings) + enlarged
 * circular Player button that overhangs the bar. The center Player action
 * calls [onTabSelected] with `MainTab.Player`.
 */
@Composable
fun MainBottomNavBar(
    selectedTab: MainTab,
    theme: StationTheme,
    onTabSelected: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each entry pairs a tab with its icon, its label resource and the test tag that SideNavIcon
    // puts on it.
    val leftDestinations = listOf(
        NavDestination(MainTab.RecentlyPlayed, Icons.Filled.History, R.string.tab_recently_played, "tab_recently_played"),
        NavDestination(MainTab.Stations, Icons.Filled.Radio, R.string.tab_stations, "tab_stations"),
    )
    val rightDestinations = listOf(
        NavDestination(MainTab.Favorites, Icons.Filled.Favorite, R.string.tab_favorites, "tab_favorites"),
        NavDestination(MainTab.Settings, Icons.Filled.Settings, R.string.tab_settings, "tab_settings"),
    )

    // The Box and the Row have the same height, so the Player button can extend above the bar only
    // through its negative offset.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(BAR_HEIGHT_DP.dp)
            .semantics { testTag = "bottom_nav" },
    ) {
        // SpaceEvenly spreads the leftover width over six equal gaps. For example, a 360dp row
        // minus 4 × 48dp icons and the 60dp spacer leaves 108dp, which gives 18dp per gap.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(BAR_HEIGHT_DP.dp)
                .background(theme.panel.copy(alpha = 0.92f)),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leftDestinations.forEach { destination ->
                SideNavIcon(destination, selectedTab, theme, onTabSelected)
            }
            // Reserve space for the floating Player button so the side icons
            // stay visually symmetric.
            Spacer(Modifier.width(CENTER_BUTTON_DP.dp))
            rightDestinations.forEach { destination ->
                SideNavIcon(destination, selectedTab, theme, onTabSelected)
            }
        }

        // Selection is worked out before the semantics block so the lambda only copies plain
        // values.
        val isSelected = selectedTab == MainTab.Player
        // stringResource is composable and can't be called inside the semantics lambda, so the
        // label is read here.
        val playerLabel = stringResource(R.string.tab_player)
        // Aligned to the top and shifted up 10dp, the 60dp button spans from −10dp to 50dp against
        // the bar's 64dp height. Offset moves only where the button is drawn, not the Box's
        // measured size.
        FilledIconButton(
            onClick = { onTabSelected(MainTab.Player) },
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-CENTER_RAISE_DP).dp)
                .size(CENTER_BUTTON_DP.dp)
                .semantics {
                    contentDescription = playerLabel
                    selected = isSelected
                    testTag = "tab_player"
                },
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (isSelected) theme.accent else theme.accent.copy(alpha = 0.55f),
                contentColor = theme.page,
            ),
        ) {
            // The description is null because the button's semantics already supply the label,
            // which stops a screen reader from reading it twice.
            Icon(
                imageVector = Icons.Filled.PlayArrow,
                contentDescription = null,
            )
        }
    }
}

/**
 * Each side button reports its own tab when tapped and is marked selected only when that tab
 * equals selectedTab.
 */
@Composable
private fun SideNavIcon(
    destination: NavDestination,
    selectedTab: MainTab,
    theme: StationTheme,
    onTabSelected: (MainTab) -> Unit,
) {
    val isSelected = selectedTab == destination.tab
    val label = stringResource(destination.labelRes)
    IconButton(
        onClick = { onTabSelected(destination.tab) },
        modifier = Modifier
            .size(SIDE_TAP_TARGET_DP.dp)
            .semantics {
                contentDescription = label
                selected = isSelected
                testTag = destination.tag
            },
    ) {
        // The icon takes the accent colour when selected and the muted text colour otherwise.
        Icon(
            imageVector = destination.icon,
            contentDescription = null,
            tint = if (isSelected) theme.accent else theme.textMuted,
        )
    }
}

/**
 * All sizes are in dp. The bar's height and the Player button's size and raise together set how
 * far the button overhangs the bar.
 */
private const val BAR_HEIGHT_DP = 64
private const val CENTER_BUTTON_DP = 60
private const val CENTER_RAISE_DP = 10
private const val SIDE_TAP_TARGET_DP = 48
