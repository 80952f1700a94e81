package net.torlazo.radio.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.util.Locale
import net.torlazo.radio.data.CountryOption

/**
 * One entry of the country picker: the country name ("ZZ" shows [otherLabel]) and its station
 * count. The row is [CountryItemContent]'s, for this one country.
 */
@Composable
fun LazyItemScope.CountryRow(
    country: CountryOption,
    otherLabel: String,
    locale: Locale,
    onClick: () -> Unit,
) {
    CountryItemContent(listOf(country), otherLabel, locale) { onClick() }(this, 0)
}
