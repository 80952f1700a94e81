/*
 * Builds a RadioPlayerViewModel.SheetControls from the five given values, passed straight through
 * unchanged.
 */
package net.torlazo.radio.ui

import net.torlazo.radio.alarm.ExactAlarmPermissionState
import net.torlazo.radio.data.model.RecentlyPlayedTrack

fun createSheetControls(
    filter: Boolean,
    countryFilter: Boolean,
    wake: Boolean,
    exact: ExactAlarmPermissionState,
    recents: List<RecentlyPlayedTrack>,
): RadioPlayerViewModel.SheetControls {
    // Arguments are positional, so their order must match the SheetControls constructor; swapping
    // the Booleans would still compile.
    return RadioPlayerViewModel.SheetControls(
        filter,
        countryFilter,
        wake,
        exact,
        recents,
    )
}
