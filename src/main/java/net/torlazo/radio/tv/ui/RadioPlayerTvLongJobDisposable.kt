/*
 * Cancels the pending long-press job held in the shared state when the Compose effect returning
 * this result is disposed.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class RadioPlayerTvLongJobDisposable(private val longJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        longJob.value?.cancel()
    }
}
