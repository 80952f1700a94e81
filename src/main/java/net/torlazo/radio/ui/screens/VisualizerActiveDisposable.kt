/*
 * Compose effect cleanup that reports the visualizer inactive, passing false to the callback on
 * disposal.
 */
package net.torlazo.radio.ui.screens

import androidx.compose.runtime.DisposableEffectResult

internal class VisualizerActiveDisposable(
    private val onVisualizerActive: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onVisualizerActive(false)
    }
}
