/*
 * A suspend function object that applies one category choice to the saved browse-category filter.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.CoroutineScope

internal class OnCategorySelectedLambda(
    private val key: String?,
    private val model: RadioPlayerViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null key clears all selected categories, while any other key toggles only that
        // category.
        if (key == null) {
            model.preferencesRepository.setBrowseCategories(emptySet())
        } else {
            model.preferencesRepository.toggleBrowseCategory(key)
        }
    }
}
