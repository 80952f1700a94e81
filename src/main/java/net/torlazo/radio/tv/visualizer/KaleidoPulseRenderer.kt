/*
 * Hosts a Kaleido Pulse renderer on an OpenGL ES 2 GLSurfaceView that is embedded through
 * AndroidView and draws continuously. The renderer is created once. It reads the latest frame,
 * theme, reduce-motion flag and intensity through supplier lambdas. The surface is paused and
 * resumed by a lifecycle observer. On dispose, rendering is paused and the renderer is released.
 * The first renderer error sets a flag, records the fallback metric, calls onFallback and removes
 * the view.
 */
package net.torlazo.radio.tv.visualizer

import android.opengl.GLSurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.StateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

/**
 * Kaleido Pulse host: a raw OpenGL ES 2 [GLSurfaceView] behind [AndroidView].
 * Any shader/GL failure reported by the renderer marks the visualizer failed --
 * latched so it is only reported once -- and hands control back to the
 * fallback via [onFallback].
 */
@Composable
fun KaleidoPulseRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    onFallback: () -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // These state wrappers let the renderer's lambdas, which are built only once, read the newest
    // parameters each time they are called rather than the first composition's values.
    val currentFallback by rememberUpdatedState(onFallback)
    val currentTheme by rememberUpdatedState(theme)
    val currentReduceMotion by rememberUpdatedState(reduceMotion)
    val currentIntensity by rememberUpdatedState(intensity)
    val currentFrameFlow by rememberUpdatedState(frameFlow)
    // Latch for renderer failure; once true, it stays true for this composition.
    var failed by remember { mutableStateOf(false) }

    val rendererInstance = remember {
        KaleidoGlRenderer(
            frameSupplier = { currentFrameFlow.value },
            paletteSupplier = { currentTheme },
            reduceMotionSupplier = { currentReduceMotion },
            intensitySupplier = { currentIntensity },
            onError = {
                if (!failed) {
                    // The flag is set before the callback so that later onError calls do nothing
                    // and onFallback fires only once.
                    failed = true
                    TvVisualizerMetrics.shaderFallback = true
                    currentFallback()
                }
            },
        )
    }

    val glSurfaceView = remember {
        GLSurfaceView(context).apply {
            setEGLContextClientVersion(2)
            setPreserveEGLContextOnPause(false)
            setRenderer(rendererInstance)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            // The surface never takes focus, so focus stays on other views.
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

    // If lifecycleOwner changes, the old observer is removed and the renderer released before the
    // effect registers again.
    DisposableEffect(lifecycleOwner) {
        TvVisualizerMetrics.renderPath = "opengl_es2_kaleido"
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> glSurfaceView.onResume()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> glSurfaceView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed first, so no later ON_RESUME can restart rendering after
        // teardown.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            glSurfaceView.onPause()
            rendererInstance.release()
        }
    }

    if (!failed) {
        AndroidView(
            factory = { glSurfaceView },
            modifier = modifier.clearAndSetSemantics { },
        )
    }
}
