/*
 * Merges a BaseControls and a SheetControls into one UiControls, as a class that implements a
 * two-argument suspend function type.
 */
package net.torlazo.radio.ui

internal class ControlsLambda : suspend (
    RadioPlayerViewModel.BaseControls,
    RadioPlayerViewModel.SheetControls,
) -> RadioPlayerViewModel.UiControls {
    /**
     * Nothing is computed here: the first five values come from base and the last five from
     * sheets, so a new field in either input reaches UiControls only if it is also copied here.
     */
    override suspend fun invoke(
        base: RadioPlayerViewModel.BaseControls,
        sheets: RadioPlayerViewModel.SheetControls,
    ): RadioPlayerViewModel.UiControls =
        RadioPlayerViewModel.UiControls(
            mainTab = base.mainTab,
            section = base.section,
            searchInput = base.searchInput,
            debouncedQuery = base.debouncedQuery,
            needsNotificationPermission = base.needsNotificationPermission,
            showFilterSheet = sheets.showFilterSheet,
            showCountryFilterSheet = sheets.showCountryFilterSheet,
            showWakeAlarmSheet = sheets.showWakeAlarmSheet,
            exactAlarmPermission = sheets.exactAlarmPermission,
            recentlyPlayedTracks = sheets.recentlyPlayedTracks,
        )
}
