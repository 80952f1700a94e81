package net.torlazo.radio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.tv.visualizer.TvVisualizerPreset
import net.torlazo.radio.tv.visualizer.TvVisualizerPresets
import net.torlazo.radio.ui.theme.StationTheme

/**
 * Ten or more presets switch to the wide grid. 12 presets give 3 rows of 4 instead of 4 rows of 3.
 */
private const val COLUMNS_NARROW = 3
private const val COLUMNS_WIDE = 4

/** Grid width: four columns once there are more than nine presets, three otherwise. */
private fun columnsFor(count: Int): Int = if (count > 9) COLUMNS_WIDE else COLUMNS_NARROW

/** Full-screen visualizer preset selector.
 *
 * Arrow keys navigate across the grid (the outer `focusGroup` keeps focus inside); OK picks the
 * focused preset; BACK dismisses. A two-item filter chip row at the top switches the visible set
 * between all presets ([TvVisualizerPresets.all]) and favorites (the subset in [favoriteIds]);
 * an empty favorites set shows a hint instead of the grid. Pressing one of the favorite hotkeys
 * toggles the focused preset as a favorite through [onToggleFavorite]; the caller owns
 * persistence and passes the updated set back in via [favoriteIds]. */
@Composable
fun TvPresetSelector(
    currentPresetId: String,
    theme: StationTheme,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    favoriteIds: Set<String> = emptySet(),
    automationEnabledIds: Set<String> = TvVisualizerPresets.all.mapTo(linkedSetOf()) { it.id },
    onToggleFavorite: (String) -> Unit = {},
) {
    val allPresets = TvVisualizerPresets.all
    // "All" vs "Favorites" filter, default to All. The visible preset list is derived from the
    // filter and the caller's favorite set.
    var filter by remember { mutableStateOf(SelectorFilter.ALL) }
    // Recomputed when the caller passes a new favorite set. Toggling a card off under the
    // Favorites filter removes it from the grid.
    val presets = remember(filter, favoriteIds) {
        when (filter) {
            SelectorFilter.ALL -> allPresets
            SelectorFilter.FAVORITES -> allPresets.filter { it.id in favoriteIds }
        }
    }
    // columnsFor(0) already returns the narrow width, so the floor of 1 does not change the
    // result.
    val columns = columnsFor(presets.size.coerceAtLeast(1))
    // Keyed on size alone, so a filter switch that keeps the count reuses the same requesters by
    // index. At least one requester always exists, so focusers[0] and lastIndex stay valid for an
    // empty list.
    val focusers = remember(presets.size) { List(presets.size.coerceAtLeast(1)) { FocusRequester() } }
    val filterAllFocuser = remember { FocusRequester() }
    val filterFavoritesFocuser = remember { FocusRequester() }
    var focusedIndex by remember { mutableIntStateOf(0) }
    // Ceiling division. 10 presets in 4 columns give 3 rows, the last holding 2; 0 presets give 0
    // rows.
    val rows = (presets.size + columns - 1) / columns
    // Initial focus: on the currently active preset if it's part of the visible list,
    // otherwise the first visible card. Re-anchors when the filter changes (favorites
    // empty state falls back to the filter chip so the user is not trapped).
    val startIndex = remember(filter, presets, currentPresetId) {
        // indexOfFirst returns -1 when the current preset is filtered out, which maps to the first
        // card.
        presets.indexOfFirst { it.id == currentPresetId }.coerceAtLeast(0)
    }
    // Back dismisses the selector.
    BackHandler(enabled = true, onBack = { onDismiss() })
    // Keyed on filter and size, so focus re-anchors on a filter switch or when the favorites count
    // changes.
    LaunchedEffect(filter, presets.size) {
        // requestFocus throws when its requester is not yet attached to a node. The failure is
        // swallowed here so that focusedIndex below is still reset.
        runCatching {
            // With nothing to show, focus goes to the Favorites chip so D-pad users can reach All.
            if (presets.isEmpty()) filterFavoritesFocuser.requestFocus()
            else focusers[startIndex.coerceIn(0, focusers.lastIndex)].requestFocus()
        }
        // lastIndex is -1 for an empty list, so it is raised to 0 to keep the hotkey handler's
        // index in range.
        focusedIndex = startIndex.coerceIn(0, presets.lastIndex.coerceAtLeast(0))
    }

    // Preview key handling on the outer box sees hotkeys before the focused card does. Unhandled
    // keys, including arrows and OK, fall through to normal focus handling.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9f))
            .focusGroup()
            .onPreviewKeyEvent { event ->
                // Favorite hotkeys toggle the focused preset and are consumed.
                if (event.type == KeyEventType.KeyDown &&
                    event.key.nativeKeyCode in FAVORITE_TOGGLE_KEYCODES &&
                    presets.isNotEmpty()
                ) {
                    // The isNotEmpty check above keeps lastIndex at 0 or more, since coerceIn(0,
                    // -1) would throw. Clamping also covers a focusedIndex left over from a longer
                    // list, e.g. after un-favoriting the last card while the Favorites filter is
                    // shown.
                    onToggleFavorite(presets[focusedIndex.coerceIn(0, presets.lastIndex)].id)
                    // Consumed so the hotkey does not also reach the focused card.
                    true
                } else {
                    // Every other key continues to the focused child.
                    false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                stringResource(R.string.tv_viz_selector_title),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            // All / Favorites chip row. Selectable so D-pad focus + OK work the same way as
            // the preset cards below.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Changing the filter re-runs the focus effect above, moving focus onto the grid's
                // anchor card.
                FilterChip(
                    label = stringResource(R.string.tv_viz_selector_filter_all),
                    selected = filter == SelectorFilter.ALL,
                    accent = theme.accent,
                    onSelect = { filter = SelectorFilter.ALL },
                    modifier = Modifier
                        .focusRequester(filterAllFocuser)
                        .focusProperties {
                            // Cancel blocks movement off the chip row, so focus cannot leave the
                            // selector sideways or upward.
                            left = FocusRequester.Cancel
                            right = filterFavoritesFocuser
                            up = FocusRequester.Cancel
                            // Below: jump into the card grid at the first card.
                            down = if (presets.isEmpty()) FocusRequester.Cancel else focusers[0]
                        },
                )
                FilterChip(
                    label = stringResource(R.string.tv_viz_selector_filter_favorites),
                    selected = filter == SelectorFilter.FAVORITES,
                    accent = theme.accent,
                    onSelect = { filter = SelectorFilter.FAVORITES },
                    modifier = Modifier
                        .focusRequester(filterFavoritesFocuser)
                        .focusProperties {
                            left = filterAllFocuser
                            right = FocusRequester.Cancel
                            up = FocusRequester.Cancel
                            // Same downward target as the All chip, so both chips enter the grid
                            // at the first card.
                            down = if (presets.isEmpty()) FocusRequester.Cancel else focusers[0]
                        },
                )
            }
            // More than two rows switch to tighter spacing, matching the compact cards below.
            Spacer(Modifier.height(if (rows > 2) 12.dp else 20.dp))
            if (presets.isEmpty()) {
                // Empty-favorites state. Leave focus on the "Favorites" chip so the user
                // can immediately switch back to All.
                Text(
                    stringResource(R.string.tv_viz_selector_favorites_empty),
                    color = Color.White.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.padding(24.dp),
                )
            } else {
                for (row in 0 until rows) {
                    if (row > 0) Spacer(Modifier.height(if (rows > 2) 12.dp else 20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(if (rows > 2) 14.dp else 20.dp)) {
                        for (col in 0 until columns) {
                            val index = row * columns + col
                            // The last row may be partial, so the column loop stops at the end of
                            // the list.
                            if (index >= presets.size) break
                            val preset = presets[index]
                            PresetCard(
                                preset = preset,
                                theme = theme,
                                selected = preset.id == currentPresetId,
                                favorite = preset.id in favoriteIds,
                                automationEnabled = preset.id in automationEnabledIds,
                                onSelect = { onPick(preset.id) },
                                compact = rows > 2,
                                modifier = Modifier
                                    .focusRequester(focusers[index])
                                    .onFocusChanged { if (it.isFocused) focusedIndex = index }
                                    .focusProperties {
                                        // Left / right stay on the bounded row edge.
                                        left = if (col == 0) FocusRequester.Cancel else focusers[index - 1]
                                        // A card with nothing to its right is the last column or
                                        // the end of a short final row. In both cases horizontal
                                        // focus is blocked instead of wrapping.
                                        right = if (col == columns - 1 || index == presets.lastIndex) {
                                            FocusRequester.Cancel
                                        } else {
                                            focusers[index + 1]
                                        }
                                        // Up out of the first row goes to the filter chip row; up
                                        // within the grid moves to the row above.
                                        up = if (row == 0) filterAllFocuser else focusers[index - columns]
                                        // Down out of the last row keeps focus on the current card.
                                        down = if (index + columns < presets.size) {
                                            focusers[index + columns]
                                        } else {
                                            // This also applies above a short last row. With 10
                                            // presets in 4 columns, index 6 has no card at 10, so
                                            // focus stays put.
                                            FocusRequester.Cancel
                                        }
                                    },
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Hint line so the favorite hotkey is discoverable.
            Text(
                stringResource(R.string.tv_viz_selector_favorite_hint),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** Two-state filter shared by the preset selector chips. */
private enum class SelectorFilter { ALL, FAVORITES }

/** Filter chip used by the All / Favorites row. Selectable + onSelect drive the shared
 * [tvSelectable] handler so D-pad OK flips the filter. */
@Composable
private fun FilterChip(
    label: String,
    selected: Boolean,
    accent: Color,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The corner radius exceeds half the chip height, so RoundedCornerShape clamps it into a full
    // pill.
    val shape = RoundedCornerShape(999.dp)
    val containerColor = if (selected) accent else Color.White.copy(alpha = 0.10f)
    // Clip comes first so the selectable and background layers that follow are drawn inside the
    // pill.
    Text(
        label,
        color = if (selected) Color.Black else Color.White,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .clip(shape)
            .tvSelectable(accent = accent, selected = selected, shape = shape, onClick = onSelect)
            .background(containerColor, shape)
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .semantics { contentDescription = label },
    )
}

/** Key codes that toggle the focused preset as a favorite while the selector is open:
 * `KEYCODE_MENU` (82), `KEYCODE_BUTTON_Y` (100), `KEYCODE_BOOKMARK` (174) and
 * `KEYCODE_PROG_YELLOW` (185). */
private val FAVORITE_TOGGLE_KEYCODES = setOf(82, 100, 174, 185)

/** Preset card: colour swatch, favorite star and display name, plus the automation state.
 * Selection adds a check mark and an accent border. */
@Composable
private fun PresetCard(
    preset: TvVisualizerPreset,
    theme: StationTheme,
    selected: Boolean,
    favorite: Boolean,
    automationEnabled: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val shape = RoundedCornerShape(16.dp)
    // Screen-reader label that folds in the active, favorite and automation states.
    val presetName = stringResource(preset.displayNameRes)
    // The label reads as name or selected form, then favorite state, then automation state, each
    // separated by ", ".
    val statusLabel = buildString {
        if (selected) {
            append(stringResource(R.string.tv_viz_selector_cd_selected, presetName))
        } else {
            append(presetName)
        }
        append(", ")
        append(stringResource(if (favorite) R.string.tv_viz_cd_favorite else R.string.tv_viz_cd_not_favorite))
        append(", ")
        append(stringResource(if (automationEnabled) R.string.tv_viz_cd_automation_on else R.string.tv_viz_cd_automation_off))
    }
    // Padding comes after the background, so the translucent fill and border also cover the padded
    // area.
    Column(
        modifier = modifier
            .width(if (compact) 196.dp else 228.dp)
            .clip(shape)
            .tvSelectable(accent = theme.accent, selected = selected, shape = shape, onClick = onSelect)
            .background(Color.White.copy(alpha = 0.06f), shape)
            .then(if (selected) Modifier.border(2.dp, theme.accent, shape) else Modifier)
            .padding(if (compact) 10.dp else 12.dp)
            .semantics { contentDescription = statusLabel },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Colour swatch fill from the theme accents.
        Box(
            modifier = Modifier
                .width(if (compact) 168.dp else 196.dp)
                .height(if (compact) 74.dp else 110.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            theme.accent.copy(alpha = 0.9f),
                            theme.accent2.copy(alpha = 0.7f),
                            theme.accent3.copy(alpha = 0.5f),
                        ),
                    ),
                )
                // The swatch is decorative; the card's content description already covers it.
                .clearAndSetSemantics { },
        )
        Spacer(Modifier.height(if (compact) 6.dp else 10.dp))
        // Favorite glyph sits inline with the name. Filled star for favorites, outlined
        // star otherwise.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The check mark appears only on the active preset, alongside the accent border.
            if (selected) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = theme.accent,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(6.dp))
            }
            Icon(
                if (favorite) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = null,
                tint = if (favorite) theme.accent else Color.White.copy(alpha = 0.35f),
                modifier = Modifier.size(15.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                presetName,
                color = Color.White,
                style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The automation line is dimmer when automation is off. It repeats text already folded
        // into the card's description.
        Text(
            stringResource(if (automationEnabled) R.string.tv_viz_cd_automation_on else R.string.tv_viz_cd_automation_off),
            color = Color.White.copy(alpha = if (automationEnabled) 0.70f else 0.40f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
