package net.torlazo.radio.tv.visualizer

import android.opengl.GLSurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

const val AMBILIGHT_MODE_FLOW = 0
const val AMBILIGHT_MODE_BEAT = 1

/**
 * Hosts a [GLSurfaceView] to render the Ambilight visualizer modes on the TV backdrop.
 *
 * - OpenGL ES 2.0 surface bridged into Compose through [AndroidView].
 * - Analyzer data is read from [frameFlow] by the renderer through a provider lambda.
 * - On a GL failure, [onFallback] is called once and the view is removed.
 */
@Composable
fun AmbilightSpectrumRenderer(
    mode: Int,
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    onFallback: () -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // These are read through lambdas, so the renderer sees the latest values without being
    // rebuilt.
    val currentOnFallback by rememberUpdatedState(onFallback)
    val currentReduceMotion by rememberUpdatedState(reduceMotion)
    val currentIntensity by rememberUpdatedState(intensity)
    val currentMode by rememberUpdatedState(mode)
    val currentFrameFlow by rememberUpdatedState(frameFlow)

    var failed by remember { mutableStateOf(false) }

    // Create the renderer once per (accent, mode) pair.
    val renderer = remember(theme.accent, mode) {
        AmbilightGlRenderer(
            modeSupplier = { currentMode },
            frameSupplier = { currentFrameFlow.value },
            reduceMotionSupplier = { currentReduceMotion },
            intensitySupplier = { currentIntensity },
            // Seed derived from the theme accent color and the mode.
            seed = theme.accent.toArgb() * 2654435761L + mode * 40503L,
            onError = {
                if (!failed) {
                    failed = true
                    TvVisualizerMetrics.shaderFallback = true
                    currentOnFallback()
                }
            }
        )
    }

    // Created once per renderer, because a GLSurfaceView accepts setRenderer a single time, so a
    // new renderer needs a new view.
    val glView = remember(renderer) {
        GLSurfaceView(context).apply {
            setEGLContextClientVersion(2)
            // The EGL context may be lost on pause, so the renderer must rebuild its GL resources
            // when the surface is recreated.
            preserveEGLContextOnPause = false
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            // The view is not focusable, so D-pad focus never lands on the backdrop.
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

    // Releases a renderer once it is replaced or when leaving composition.
    DisposableEffect(renderer) {
        onDispose { renderer.release() }
    }

    // Lifecycle: resume/pause the GL surface with the owner's lifecycle.
    DisposableEffect(lifecycleOwner, mode, glView) {
        TvVisualizerMetrics.renderPath = when (mode) {
            AMBILIGHT_MODE_BEAT -> "opengl_es2_ambilight_beat"
            else -> "opengl_es2_ambilight_flow"
        }
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> glView.onResume()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> glView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // This runs when lifecycleOwner, mode or the view changes, or when leaving composition. It
        // pauses the current view.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            glView.onPause()
        }
    }

    // Once failed, the GL view is removed from the layout.
    if (!failed) {
        key(glView) {
            AndroidView(
                factory = { glView },
                modifier = modifier.clearAndSetSemantics {}
            )
        }
    }
}
