package net.torlazo.radio.tv.visualizer

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

// Thin wrapper over the unified AmbilightSpectrumRenderer in beat mode (mode 1).
@Composable
fun AmbilightBeatRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    onFallback: () -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    // Every argument is forwarded unchanged, so beat and flow differ only in the mode value.
    AmbilightSpectrumRenderer(
        mode = 1,
        frameFlow = frameFlow,
        theme = theme,
        reduceMotion = reduceMotion,
        onFallback = onFallback,
        modifier = modifier,
        intensity = intensity,
    )
}
