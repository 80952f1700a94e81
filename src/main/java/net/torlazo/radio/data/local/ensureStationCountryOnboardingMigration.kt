/*
 * Sets the onboarding flag once, and only while it is absent.
 */
package net.torlazo.radio.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.ensureStationCountryOnboardingMigration() {
    if (this[UserPreferencesRepository.KEY_COUNTRY_ONBOARDING_DONE] != null) return
    // Any key other than the flag counts as prior data, so a stored recents list alone makes the
    // flag true.
    val hadPriorData = asMap().keys.any { it.name != UserPreferencesRepository.KEY_COUNTRY_ONBOARDING_DONE.name }
    val alreadyScoped = UserPreferencesRepository.readStationCountryPreferences(this).isConstraining
    this[UserPreferencesRepository.KEY_COUNTRY_ONBOARDING_DONE] =
        hadPriorData || alreadyScoped
}
