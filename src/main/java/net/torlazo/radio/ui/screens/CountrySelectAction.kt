/*
 * Binds one country to a selection callback, so invoking it passes that country's code.
 */
package net.torlazo.radio.ui.screens

import net.torlazo.radio.data.CountryOption

internal class CountrySelectAction(
    private val onCountrySelected: (String) -> Unit,
    private val country: CountryOption,
) : () -> Unit {
    override fun invoke() {
        onCountrySelected(country.code)
    }
}
