/*
 * Renders a home-screen strip of adaptive sections. SmartHomeStrip filters the incoming sections
 * and resolves each one's station ids through the caller's resolve function. Each section is laid
 * out as a title plus a horizontally scrolling row of artwork tiles. The private titleFor picks a
 * heading from the section type and argument, falling back to the generic explore string. The
 * strip keeps no state: the highlighted tile comes from currentStationId, and clicks go back out
 * by station id through onStationClick.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import net.torlazo.radio.R
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.home.HomeSection
import net.torlazo.radio.home.HomeSectionType
import net.torlazo.radio.ui.theme.StationTheme

/**
 * Shows up to two adaptive home sections, each as a title and a row of station
 * thumbnails. Renders nothing when there are no adaptive sections.
 */
@Composable
fun SmartHomeStrip(
    sections: List<HomeSection>,
    resolve: (String) -> RadioStation?,
    currentStationId: String?,
    theme: StationTheme,
    onStationClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Filtering runs before take(2), so non-adaptive or empty sections never use up one of the two
    // slots; with sections [A empty, B, C, D], all adaptive, B and C are shown.
    val visible = sections.filter { it.type.isAdaptive && it.stationIds.isNotEmpty() }.take(2)
    // Returning before the Column means no padding, test tag or trailing spacer is emitted when
    // nothing qualifies.
    if (visible.isEmpty()) return
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .semantics { testTag = "smart_home_strip" },
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Ids that resolve cannot find are dropped, and a section whose ids all fail is skipped
        // without a title, so the strip may show fewer rows than visible holds.
        visible.forEach { section ->
            val stations = section.stationIds.mapNotNull(resolve)
            if (stations.isEmpty()) return@forEach
            Text(
                text = titleFor(section),
                style = MaterialTheme.typography.labelLarge,
                color = theme.accent,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 16.dp),
            )
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Station ids within one section must be unique, since LazyRow requires distinct
                // keys; keying by id keeps each item tied to its station when the list changes.
                items(stations, key = { it.id }) { station ->
                    Column(
                        modifier = Modifier
                            .width(96.dp)
                            .selectable(
                                selected = station.id == currentStationId,
                                onClick = { onStationClick(station.id) },
                                role = Role.Button,
                            ),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Artwork is requested at 96.dp to match the fixed column width set above.
                        StationArtwork(station, null, theme, 96.dp, station.name)
                        // The name takes the accent color under the same id comparison that drives
                        // the selectable state, so both stay in step.
                        Text(
                            text = station.name,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (station.id == currentStationId) theme.accent else theme.textMain,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // The spacer sits after all sections, so the column's 10.dp spacing plus its own 2.dp ends
        // the strip.
        Spacer(Modifier.height(2.dp))
    }
}

/**
 * This is composable because every branch reads string resources.
 */
@Composable
private fun titleFor(section: HomeSection): String = when (section.type) {
    HomeSectionType.PERSONALIZED -> stringResource(R.string.home_for_you)
    // The argument must match one of these three values exactly; any other value, including null,
    // gets the night title.
    HomeSectionType.CONTEXT -> when (section.argument) {
        "MORNING" -> stringResource(R.string.home_morning_radio)
        "DAYTIME" -> stringResource(R.string.home_afternoon_radio)
        "EVENING" -> stringResource(R.string.home_evening_picks)
        else -> stringResource(R.string.home_night_radio)
    }
    // A null genre argument falls back to the generic explore title.
    HomeSectionType.GENRE -> section.argument
        ?.let { StationBrowseLogic.displayCategoryLabel(it) }
        ?: stringResource(R.string.home_explore)
    // The country name is localized with the device's default locale at composition time.
    HomeSectionType.COUNTRY -> section.argument
        ?.let {
            stringResource(
                R.string.home_explore_country,
                CountryDisplayNames.displayName(it, Locale.getDefault()),
            )
        }
        ?: stringResource(R.string.home_explore)
    // DISCOVERY and any unlisted type share the generic explore title.
    HomeSectionType.DISCOVERY -> stringResource(R.string.home_explore)
    else -> stringResource(R.string.home_explore)
}
