/*
 * A suspend function object that applies one language choice to the saved browse-language filter.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.CoroutineScope

internal class OnLanguageSelectedLambda(
    private val key: String?,
    private val model: RadioPlayerViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null key clears all selected languages, while any other key toggles only that
        // language.
        if (key == null) {
            model.preferencesRepository.setBrowseLanguages(emptySet())
        } else {
            model.preferencesRepository.toggleBrowseLanguage(key)
        }
    }
}
