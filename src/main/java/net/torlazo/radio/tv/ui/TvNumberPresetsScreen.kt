/*
 * Renders a TV screen that lists numbered presets and opens a modal sheet for acting on one of
 * them. TvNumberPresetsScreen keeps the selected digit as local state. Choosing a TvPresetRow sets
 * that digit, which draws TvPresetActionSheet over the list, and every sheet action calls back to
 * the caller and then clears the digit again. Row order comes from TvNumberPresets.ORDER. Each
 * digit is looked up in presets to get a station id, and that id is then looked up in
 * stationsById. Focus falls back to the first row when it re-enters the list, and it moves to
 * Cancel when the sheet opens.
 */
package net.torlazo.radio.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvNumberPresets

/**
 * Number-presets management. Lists the presets of [TvNumberPresets.ORDER] with their assigned
 * station (resolved from [stationsById]), and opens an action sheet for the selected preset to
 * play, assign the current station, replace or remove it. Assignment only ever uses
 * [currentStation]; without one, the sheet shows a "no current station" note instead.
 */
@Composable
fun TvNumberPresetsScreen(
    presets: Map<Int, String>,
    stationsById: Map<String, RadioStation>,
    currentStation: RadioStation?,
    onPlay: (String) -> Unit,
    onAssign: (Int) -> Unit,
    onReplace: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null value means no sheet is open, and a digit means the sheet is showing for that preset;
    // the Back handler and every sheet callback reset it to null.
    val selectedDigit = remember { mutableStateOf<Int?>(null) }
    val listState = rememberLazyListState()
    val firstRow = remember { FocusRequester() }

    // The handler is only composed while the sheet is open, so Back closes the sheet rather than
    // leaving the screen; with no selection, Back goes to whatever outer handler exists.
    if (selectedDigit.value != null) {
        BackHandler(enabled = true) { selectedDigit.value = null }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // When focus enters the list with nothing to restore, focusRestorer sends it to the row
        // that holds firstRow.
        LazyColumn(
            modifier = Modifier.fillMaxSize().focusRestorer(firstRow),
            state = listState,
            contentPadding = PaddingValues(vertical = tvFocusSafe),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The "hdr" key cannot collide with the "preset-<digit>" row keys.
            item(key = "hdr") { TvNumberPresetsHeader() }
            val ordered = TvNumberPresets.ORDER
            // The keys are built from the digit, so ORDER must not repeat a digit, because
            // LazyColumn rejects duplicate keys.
            items(ordered, key = { "preset-$it" }) { presetDigit ->
                val stationId = presets[presetDigit]
                // For example, if presets maps 3 to an id that is missing from stationsById,
                // station is null while stationId is not, so row 3 is marked unavailable; a digit
                // with no entry in presets shows as not assigned.
                val station = stationId?.let { stationsById[it] }
                TvPresetRow(
                    digit = presetDigit,
                    station = station,
                    unavailable = stationId != null && station == null,
                    onSelect = { selectedDigit.value = presetDigit },
                    focusRequester = if (presetDigit == ordered.first()) firstRow else null,
                )
            }
        }

        // The digit is read once per composition, so the callbacks below capture this assignedId
        // and do not re-read it when they are clicked.
        val digit = selectedDigit.value
        if (digit != null) {
            val assignedId = presets[digit]
            // assignedUnavailable tests whether the key exists, so a stored id with no matching
            // station counts as assigned but cannot be played.
            TvPresetActionSheet(
                digit = digit,
                assignedName = assignedId?.let { stationsById[it]?.name },
                assignedUnavailable = assignedId != null && assignedId !in stationsById,
                currentStation = currentStation,
                onPlay = { if (assignedId != null) onPlay(assignedId); selectedDigit.value = null },
                onAssign = { if (currentStation != null) { onAssign(digit) }; selectedDigit.value = null },
                onReplace = { if (currentStation != null) { onReplace(digit) }; selectedDigit.value = null },
                onRemove = { onRemove(digit); selectedDigit.value = null },
                onCancel = { selectedDigit.value = null },
            )
        }
    }
}

@Composable
internal fun TvPresetRow(
    digit: Int,
    station: RadioStation?,
    unavailable: Boolean,
    onSelect: () -> Unit,
    focusRequester: FocusRequester?
) {
    // The status text follows a fixed priority: the station name first, then the unavailable note
    // for a dangling id, then the not-assigned note.
    val accent = MaterialTheme.colorScheme.primary
    val status = when {
        station != null -> station.name
        unavailable -> stringResource(R.string.tv_preset_unavailable)
        else -> stringResource(R.string.tv_preset_not_assigned)
    }
    // The description combines the digit and the status, so a screen reader announces both
    // together as one row.
    val description = stringResource(R.string.tv_preset_card_cd, digit, status)
    // The focus requester sits before tvSelectable in the chain, and the padding comes last, so it
    // spaces the content inside the selectable area rather than around it.
    val modifier = Modifier
        .fillMaxWidth()
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .tvSelectable(accent = accent, shape = TvShapes.card, onClick = onSelect)
        .tvPanel(shape = TvShapes.card)
        .padding(horizontal = 20.dp, vertical = 12.dp)
        .semantics { contentDescription = description }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Preset digit badge.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = digit.toString(),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimary
            )
        }
        // With no station, the artwork is described by the status text instead of a name.
        TvStationArtwork(station, size = 52.dp, contentDescriptionName = station?.name ?: status, accent = accent)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // Unassigned and unavailable rows use the muted onSurfaceVariant colour, so only
            // resolved stations stand out.
            Text(
                text = status,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (station != null) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
    }
}

/**
 * The preset action sheet — a centred modal panel opened over the preset list. Focus moves to its
 * Cancel action when it opens.
 */
@Composable
private fun TvPresetActionSheet(
    digit: Int,
    assignedName: String?,
    assignedUnavailable: Boolean,
    currentStation: RadioStation?,
    onPlay: () -> Unit,
    onAssign: () -> Unit,
    onReplace: () -> Unit,
    onRemove: () -> Unit,
    onCancel: () -> Unit,
) {
    // LaunchedEffect is keyed on digit, so focus moves to Cancel again if the sheet is recomposed
    // for a different preset; runCatching drops the failure requestFocus raises when the requester
    // is not yet attached.
    val cancelFocusRequester = remember { FocusRequester() }
    LaunchedEffect(digit) { runCatching { cancelFocusRequester.requestFocus() } }

    // assigned is true for a resolved name and also for a stored id that no longer resolves; in
    // that second case the sheet offers Replace and Remove but not Play.
    val assigned = assignedName != null || assignedUnavailable
    // A translucent scrim fills the whole screen behind the centred panel, so the preset list
    // stays visible but dimmed.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.6f))
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .width(460.dp)
                .clip(TvShapes.panel)
                .tvPanel(shape = TvShapes.panel)
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title reuses the row's description string, with an empty name when the preset
            // has no resolved station.
            Text(
                text = stringResource(R.string.tv_preset_card_cd, digit, assignedName ?: ""),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Play is only offered when the preset still resolves to a real station.
            if (assigned && !assignedUnavailable) {
                SheetAction(stringResource(R.string.tv_preset_action_play), onSelect = onPlay)
            }
            // Assign/Replace need a current station.
            if (currentStation != null) {
                // A single button changes both its label and its callback on assigned, so Assign
                // and Replace never appear together.
                SheetAction(
                    if (assigned) stringResource(R.string.tv_preset_action_replace)
                    else stringResource(R.string.tv_preset_action_assign),
                    onSelect = { if (assigned) onReplace() else onAssign() }
                )
            } else {
                Text(
                    stringResource(R.string.tv_preset_no_current),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Remove is also shown for an unavailable preset, which is how a dangling id can be
            // cleared.
            if (assigned) {
                SheetAction(stringResource(R.string.tv_preset_action_remove), onSelect = onRemove)
            }
            // Cancel is always reachable as the final focusable option and initial sheet focus.
            SheetAction(
                stringResource(R.string.tv_preset_cancel),
                focusRequester = cancelFocusRequester,
                onSelect = onCancel
            )
        }
    }
}

/** Title row above the preset list. */
@Composable
private fun TvNumberPresetsHeader() {
    // The header is the list's first item, so it scrolls away together with the rows.
    TvSectionHeader(
        text = stringResource(R.string.tv_number_presets_title),
        accent = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
    )
}

/** A single actionable item in the preset action sheet. */
@Composable
private fun SheetAction(text: String, focusRequester: FocusRequester? = null, onSelect: () -> Unit) {
    // This uses the same modifier chain as TvPresetRow, but with the pill shape, so sheet actions
    // are focused and clicked in the same way as rows.
    val accent = MaterialTheme.colorScheme.primary
    val modifier = Modifier
        .fillMaxWidth()
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .tvSelectable(accent = accent, shape = TvShapes.pill, onClick = onSelect)
        .tvPanel(shape = TvShapes.pill)
        .padding(horizontal = 20.dp, vertical = 12.dp)
        .semantics { contentDescription = text }
    // The modifier is placed on the Text itself, so the whole padded pill is the click and focus
    // target.
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurface
    )
}
