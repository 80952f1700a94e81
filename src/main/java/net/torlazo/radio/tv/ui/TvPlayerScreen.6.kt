package net.torlazo.radio.tv.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import net.torlazo.radio.R
import net.torlazo.radio.tv.TvQuickStation

// ─── Spacing constants ───────────────────────────────────────────────────────
/** Outer horizontal content edge pad (applied to the header block). */
private val ContentEdgePad = 0.dp

/* ─── Quick stations ──────────────────────────────────────────────────────── */

@Composable
private fun TvPlayerQuickStations(
    stations: List<TvQuickStation>,
    cardHeight: Dp,
    vPad: Dp,
    entry: FocusRequester,
    upTarget: FocusRequester,
    leftTarget: FocusRequester,
    onSelect: (String) -> Unit
) {
    // Remembered once, so the restorer always gets the same requester object across
    // recompositions.
    val first = remember { FocusRequester() }
    // This is null when the list is empty; then no card carries first, and the restorer's fallback
    // points at nothing.
    val focusId = stations.firstOrNull()?.station?.id
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.tv_quick_stations),
            modifier = Modifier.padding(start = ContentEdgePad, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
        // focusGroup makes the row one focus target: entry moves focus into it, and the restorer
        // returns to the last focused card, or to first if there is none.
        androidx.compose.foundation.lazy.LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .focusGroup()
                .focusRequester(entry)
                .focusRestorer { first }
                .focusProperties {
                    // Up and left always leave the row for these targets; right and down use the
                    // default focus search.
                    up = upTarget
                    left = leftTarget
                },
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = vPad),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keys are station ids, so each card's remembered requester stays with its station
            // when the list reorders; LazyRow throws if two stations share an id.
            items(items = stations, key = { it.station.id }) { s ->
                // The first station's card carries the requester the row restores focus to
                val fr = if (focusId != null && s.station.id == focusId) first else remember { FocusRequester() }
                TvStationTile(
                    modifier = Modifier.focusRequester(fr),
                    station = s.station,
                    selected = false,
                    height = cardHeight,
                    onClick = { onSelect(s.station.id) }
                )
            }
        }
    }
}
