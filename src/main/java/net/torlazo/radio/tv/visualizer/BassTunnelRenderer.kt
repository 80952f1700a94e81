/*
 * Hosts an OpenGL ES 2 tunnel renderer inside Compose by wrapping a GLSurfaceView in an
 * AndroidView. The renderer reads the frame, theme, reduce-motion flag and intensity through
 * supplier lambdas backed by rememberUpdatedState, so new arguments reach the GL thread without
 * rebuilding the renderer or the view. A lifecycle observer pauses and resumes the view, and
 * disposal removes the observer, pauses the view and then releases the renderer. A renderer error
 * sets a failed flag that drops the view from composition and calls the latest fallback callback
 * once.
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
 * OpenGL ES 2 concentric-ring tunnel for Android TV. If the GL renderer
 * reports a failure, the view is removed and [onFallback] is invoked once.
 */
@Composable
fun BassTunnelRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    onFallback: () -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Latest-value holders let the remembered renderer's lambdas see new arguments without being
    // recreated.
    val currentOnFallback by rememberUpdatedState(onFallback)
    val currentTheme by rememberUpdatedState(theme)
    val currentReduceMotion by rememberUpdatedState(reduceMotion)
    val currentIntensity by rememberUpdatedState(intensity)
    val currentFrameFlow by rememberUpdatedState(frameFlow)
    // Guards the error path so the metric and the fallback fire only on the first error; it also
    // removes the AndroidView below.
    var failed by remember { mutableStateOf(false) }

    val renderer = remember {
        BassTunnelGlRenderer(
            frameSupplier = { currentFrameFlow.value },
            paletteSupplier = { currentTheme },
            reduceMotionSupplier = { currentReduceMotion },
            intensitySupplier = { currentIntensity },
            onError = {
                if (!failed) {
                    failed = true
                    TvVisualizerMetrics.shaderFallback = true
                    currentOnFallback()
                }
            },
        )
    }
    val glView = remember {
        GLSurfaceView(context).apply {
            setEGLContextClientVersion(2)
            // The EGL context may be discarded on pause, so GL resources can be lost and recreated
            // when the surface comes back.
            setPreserveEGLContextOnPause(false)
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            // Not focusable, so D-pad focus stays on other controls.
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

    DisposableEffect(lifecycleOwner) {
        TvVisualizerMetrics.renderPath = "opengl_es2_tunnel"
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> glView.onResume()
                // Stop pauses as well as pause; only resume restarts rendering.
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> glView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Pausing first stops the GL thread from drawing before the renderer is released.
            glView.onPause()
            renderer.release()
        }
    }

    if (!failed) {
        // Empty semantics hide the decorative view from accessibility services.
        AndroidView(
            factory = { glView },
            modifier = modifier.clearAndSetSemantics { },
        )
    }
}
