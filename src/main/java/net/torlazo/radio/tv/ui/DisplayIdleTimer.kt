package net.torlazo.radio.tv.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import net.torlazo.radio.tv.TvDisplayIdleState
import net.torlazo.radio.tv.TvDisplaySafetyPolicy

internal suspend fun displayIdleTimer(displayIdleState: MutableState<TvDisplayIdleState>) {
    // First stage: idle after 45 seconds.
    delay(TvDisplaySafetyPolicy.IDLE_MS)
    displayIdleState.value = TvDisplayIdleState.IDLE
    // Second stage: deep idle after a further 135 seconds.
    delay(135000L)
    // Deep idle lands 180 seconds after start, only if the coroutine was not cancelled.
    displayIdleState.value = TvDisplayIdleState.DEEP_IDLE
}
