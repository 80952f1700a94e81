package net.torlazo.radio.tv.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import net.torlazo.radio.tv.TvAmbientAutoStart
import net.torlazo.radio.tv.TvDestination
import net.torlazo.radio.tv.TvNavState

/**
 * Waits for the delay chosen in [ambientOption], then pushes the ambient visualizer
 * unless it is already the current destination.
 */
internal suspend fun ambientAutoStart(
    ambientOption: TvAmbientAutoStart,
    nav: MutableState<TvNavState>,
) {
    // Multiplying by 1000L gives milliseconds as Long; 30 seconds becomes 30000.
    delay(ambientOption.seconds * 1000L)
    // Avoids pushing a duplicate visualizer entry.
    if (nav.value.current != TvDestination.AmbientVisualizer) {
        nav.value = nav.value.push(TvDestination.AmbientVisualizer)
    }
}
