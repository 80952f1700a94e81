/*
 * Shows an audio-reactive aurora animation by hosting an OpenGL ES 2 GLSurfaceView whose renderer
 * is created once per composition. The renderer pulls the newest frame, palette, reduce-motion
 * flag and intensity through supplier lambdas on each draw. A lifecycle observer pauses and
 * resumes the view, and disposal tears it down. When the renderer reports an error, the view
 * leaves composition and the caller's fallback runs.
 */
package net.torlazo.radio.tv.visualizer

import android.opengl.GLSurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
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

@Composable
fun AuroraFlowRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    onFallback: () -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Because the renderer is remembered once, these updated-state holders let its suppliers read
    // the latest arguments without rebuilding the GL view.
    val currentFallback by rememberUpdatedState(onFallback)
    val currentTheme by rememberUpdatedState(theme)
    val currentReduce by rememberUpdatedState(reduceMotion)
    val currentIntensity by rememberUpdatedState(intensity)
    val currentFrameFlow by rememberUpdatedState(frameFlow)
    // This flag makes the error path run only once even if errors repeat, and the check near the
    // end uses it to drop the view.
    val failed = remember { mutableStateOf(false) }

    val renderer = remember {
        AuroraGlRenderer(
            frameSupplier = { currentFrameFlow.value },
            paletteSupplier = { currentTheme },
            reduceMotionSupplier = { currentReduce },
            intensitySupplier = { currentIntensity },
            onError = {
                if (!failed.value) {
                    failed.value = true
                    TvVisualizerMetrics.shaderFallback = true
                    currentFallback()
                }
            },
        )
    }
    val glView = remember {
        GLSurfaceView(context).apply {
            setEGLContextClientVersion(2)
            // With false, the EGL context may be destroyed whenever the view pauses.
            setPreserveEGLContextOnPause(false)
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }

    // Keying on the lifecycle owner registers the observer again if the owner changes.
    DisposableEffect(lifecycleOwner) {
        TvVisualizerMetrics.renderPath = "opengl_es2"
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> glView.onResume()
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> glView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed first so a late resume cannot restart drawing after the renderer
        // is released.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            glView.onPause()
            renderer.release()
        }
    }

    if (!failed.value) {
        AndroidView(
            factory = { glView },
            modifier = modifier.clearAndSetSemantics { },
        )
    }
}
