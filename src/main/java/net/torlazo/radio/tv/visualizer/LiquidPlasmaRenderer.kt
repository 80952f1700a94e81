/*
 * Hosts an OpenGL ES 2 plasma view in Compose and keeps it in step with the host lifecycle. The
 * renderer and view are built once, and the renderer reads the latest frame, theme, motion flag
 * and intensity through supplier lambdas, so new arguments reach it without a rebuild. The first
 * renderer error removes the view and calls the fallback.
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

@Composable
fun LiquidPlasmaRenderer(
    frameFlow: StateFlow<AudioReactiveFrame>,
    theme: StationTheme,
    reduceMotion: Boolean,
    onFallback: () -> Unit,
    modifier: Modifier = Modifier,
    intensity: TvVisualizerIntensity = TvVisualizerIntensity.NORMAL,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberUpdatedState lets the once-created lambdas below read the newest arguments rather
    // than the ones captured on first composition.
    val fallback by rememberUpdatedState(onFallback)
    val currentTheme by rememberUpdatedState(theme)
    val currentReduce by rememberUpdatedState(reduceMotion)
    val currentIntensity by rememberUpdatedState(intensity)
    val currentFrameFlow by rememberUpdatedState(frameFlow)
    var failed by remember { mutableStateOf(false) }

    val renderer = remember {
        PlasmaGlRenderer(
            frameSupplier = { currentFrameFlow.value },
            paletteSupplier = { currentTheme },
            reduceMotionSupplier = { currentReduce },
            intensitySupplier = { currentIntensity },
            onError = {
                // Only the first failure switches to the fallback path.
                if (!failed) {
                    // Setting failed also triggers recomposition, which drops the AndroidView
                    // below.
                    failed = true
                    TvVisualizerMetrics.shaderFallback = true
                    fallback()
                }
            },
        )
    }
    val glView = remember {
        GLSurfaceView(context).apply {
            setEGLContextClientVersion(2)
            // With false, the EGL context may be destroyed on pause, so the renderer must be able
            // to rebuild its GL state after onResume.
            setPreserveEGLContextOnPause(false)
            setRenderer(renderer)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            isFocusable = false
            isFocusableInTouchMode = false
        }
    }
    DisposableEffect(lifecycleOwner) {
        TvVisualizerMetrics.renderPath = "opengl_es2_plasma"
        // ON_PAUSE and ON_STOP both pause the view, and only ON_RESUME restarts it.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> glView.onResume()
                Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> glView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // The observer is removed first, so no lifecycle event can resume the view after it is
            // paused here.
            lifecycleOwner.lifecycle.removeObserver(observer)
            glView.onPause()
            renderer.release()
        }
    }
    if (!failed) {
        AndroidView(
            factory = { glView },
            modifier = modifier.clearAndSetSemantics {},
        )
    }
}
