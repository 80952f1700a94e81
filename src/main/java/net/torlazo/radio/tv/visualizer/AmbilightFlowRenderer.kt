package net.torlazo.radio.tv.visualizer

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

// Thin wrapper over the unified AmbilightSpectrumRenderer in flow mode (mode 0).
@Composable
fun AmbilightFlowRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    onFallback: () -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    // Every argument is forwarded unchanged, so flow and beat differ only in the mode value.
    AmbilightSpectrumRenderer(
        mode = 0,
        frameFlow = frameFlow,
        theme = theme,
        reduceMotion = reduceMotion,
        onFallback = onFallback,
        modifier = modifier,
        intensity = intensity,
    )
}
