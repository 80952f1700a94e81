/*
 * Renders one row of a lazy country list, showing a localized country name next to that country's
 * station count. Tapping the row reports the country's code. A shared fallback label replaces the
 * name for the catch-all code.
 */
package net.torlazo.radio.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.CountryOption

/**
 * Holds the list, label, locale and callback so a lazy list can call invoke with each item's
 * index. The index must lie within items, or the list lookup throws.
 */
internal class CountryItemContent(
    private val items: List<CountryOption>,
    private val otherLabel: String,
    private val locale: Locale,
    private val onCountrySelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val country = items[index]
        // "ZZ" groups stations without a known country
        val label = if (country.code == "ZZ") otherLabel else CountryDisplayNames.displayName(country.code, locale)
        // clickable is applied before padding, so the whole padded row, not just its text, takes
        // taps and passes the country code.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onCountrySelected(country.code) }
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the name whatever width the count leaves. A long name is then cut
            // to one line with an ellipsis instead of pushing the count off the row.
            Text(
                text = label,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = country.stationCount.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
