/*
 * Picks one renderer composable for the requested preset and passes every renderer the same frame
 * flow, theme, reduce-motion flag, modifier and intensity. A renderer given onFallback can report
 * failure by setting a flag held in composition state; for presets marked requiresOpenGl the next
 * recomposition then draws the neon spectrum instead. The OpenGL capability check and that failure
 * flag decide which id is dispatched. TvVisualizerMetrics is written during composition: branches
 * that set a render path do so before their renderer is composed, and the dispatched id is
 * recorded after the when block.
 */
package net.torlazo.radio.tv.visualizer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

/**
 * Dispatches the active visualizer preset to its renderer. GL presets fall back to
 * [NeonSpectrumRenderer] when OpenGL ES 2.0 is unavailable or the renderer reported a failure;
 * unknown preset ids use [NeonSpectrumRenderer] as well.
 */
@Composable
fun TvVisualizerHost(
    preset: TvVisualizerPreset,
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    artwork: @Composable (Dp) -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    // The context is read here only to feed the capability check below.
    val context = LocalContext.current
    // The remember has no key, so the capability probe runs once while this host stays in
    // composition and is not repeated when the preset or context changes.
    val glSupported = remember { TvVisualizerCapabilities.openGlEs2Supported(context) }
    // Keying on preset.id resets the flag for each new preset, so one preset's failure does not
    // redirect another. For example, if kaleido_pulse fails and falls back, switching to
    // solar_flare starts with the flag false and tries solar_flare itself.
    var glPresetFailed by remember(preset.id) { mutableStateOf(false) }

    // Setting glPresetFailed from a renderer's onFallback triggers recomposition, and this check
    // then swaps that preset for "neon_spectrum". Presets without requiresOpenGl are never
    // redirected.
    val effectivePreset = if (preset.requiresOpenGl && (!glSupported || glPresetFailed)) {
        "neon_spectrum"
    } else {
        // The id is used exactly as given and must match a branch label below. Any other string
        // reaches the else branch.
        preset.id
    }

    // The render-path writes in these branches run during composition, so they repeat on every
    // recomposition of the chosen branch.
    when (effectivePreset) {
        "kaleido_pulse" -> KaleidoPulseRenderer(
            frameFlow = frameFlow,
            theme = theme,
            reduceMotion = reduceMotion,
            onFallback = { glPresetFailed = true },
            modifier = modifier,
            intensity = intensity,
        )
        "solar_flare" -> SolarFlareRenderer(
            frameFlow = frameFlow,
            theme = theme,
            reduceMotion = reduceMotion,
            onFallback = { glPresetFailed = true },
            modifier = modifier,
            intensity = intensity,
        )
        "liquid_plasma" -> LiquidPlasmaRenderer(
            frameFlow = frameFlow,
            theme = theme,
            reduceMotion = reduceMotion,
            onFallback = { glPresetFailed = true },
            modifier = modifier,
            intensity = intensity,
        )
        "ambilight_beat" -> AmbilightBeatRenderer(
            frameFlow = frameFlow,
            theme = theme,
            reduceMotion = reduceMotion,
            onFallback = { glPresetFailed = true },
            modifier = modifier,
            intensity = intensity,
        )
        "ambilight_flow" -> AmbilightFlowRenderer(
            frameFlow = frameFlow,
            theme = theme,
            reduceMotion = reduceMotion,
            onFallback = { glPresetFailed = true },
            modifier = modifier,
            intensity = intensity,
        )
        "logo_reactor" -> {
            // Only the canvas branches set a render path here. The GL branches receive onFallback
            // instead and set no path in this function.
            TvVisualizerMetrics.renderPath = "canvas_logo"
            // This renderer and the neon fallback are the only ones given the artwork slot.
            LogoReactorRenderer(
                frameFlow = frameFlow,
                theme = theme,
                reduceMotion = reduceMotion,
                artwork = artwork,
                modifier = modifier,
                intensity = intensity,
            )
        }
        "bass_tunnel" -> BassTunnelRenderer(
            frameFlow = frameFlow,
            theme = theme,
            reduceMotion = reduceMotion,
            onFallback = { glPresetFailed = true },
            modifier = modifier,
            intensity = intensity,
        )
        "deep_space" -> {
            TvVisualizerMetrics.renderPath = "canvas_deep_space"
            // This renderer gets no onFallback, so it can never set glPresetFailed and is never
            // redirected.
            DeepSpaceRenderer(
                frameFlow = frameFlow,
                theme = theme,
                reduceMotion = reduceMotion,
                modifier = modifier,
                intensity = intensity,
            )
        }
        "aurora_flow" -> AuroraFlowRenderer(
            frameFlow = frameFlow,
            theme = theme,
            reduceMotion = reduceMotion,
            onFallback = { glPresetFailed = true },
            modifier = modifier,
            intensity = intensity,
        )
        "particle_galaxy" -> {
            TvVisualizerMetrics.renderPath = "canvas_particle_galaxy"
            ParticleGalaxyRenderer(
                frameFlow = frameFlow,
                theme = theme,
                reduceMotion = reduceMotion,
                modifier = modifier,
                intensity = intensity,
            )
        }
        "retro_scope" -> {
            TvVisualizerMetrics.renderPath = "canvas_retro_scope"
            RetroScopeRenderer(
                frameFlow = frameFlow,
                theme = theme,
                reduceMotion = reduceMotion,
                modifier = modifier,
                intensity = intensity,
            )
        }
        "infinite_grid" -> {
            TvVisualizerMetrics.renderPath = "canvas_infinite_grid"
            InfiniteGridRenderer(
                frameFlow = frameFlow,
                theme = theme,
                reduceMotion = reduceMotion,
                modifier = modifier,
                intensity = intensity,
            )
        }
        else -> {
            // This branch serves both the redirected "neon_spectrum" id and any unmatched id, and
            // all of them record the same "canvas_neon" path.
            TvVisualizerMetrics.renderPath = "canvas_neon"
            NeonSpectrumRenderer(
                frameFlow = frameFlow,
                theme = theme,
                reduceMotion = reduceMotion,
                artwork = artwork,
                modifier = modifier,
                intensity = intensity,
            )
        }
    }
    // The reported id is the dispatched one, not preset.id. A kaleido_pulse preset that has fallen
    // back is reported as "neon_spectrum", but an unknown id is reported unchanged even though the
    // neon renderer draws it.
    TvVisualizerMetrics.setActivePreset(effectivePreset)
}
