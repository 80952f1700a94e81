/*
 * Combines five separate control inputs into one RadioPlayerViewModel.BaseControls, as a class
 * that implements a five-argument suspend function type.
 */
package net.torlazo.radio.ui

internal class BaseControlsLambda : suspend (
    MainTab,
    CatalogSection,
    String,
    String,
    Boolean,
) -> RadioPlayerViewModel.BaseControls {
    /**
     * The arguments are passed on by position, so their order must match the BaseControls
     * constructor.
     */
    override suspend fun invoke(
        mainTab: MainTab,
        section: CatalogSection,
        searchInput: String,
        debouncedQuery: String,
        needsNotificationPermission: Boolean,
    ): RadioPlayerViewModel.BaseControls =
        RadioPlayerViewModel.BaseControls(mainTab, section, searchInput, debouncedQuery, needsNotificationPermission)
}
