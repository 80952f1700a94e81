/*
 * Renders TvVisualizerHost inside a fixed 320×180 dp black box, fed by a single constant audio
 * frame, and checks both the render path it reports through TvVisualizerMetrics and, for a canvas
 * preset, the pixels it actually draws. Native graphics mode makes drawing the decor view into a
 * bitmap produce real pixels. Turning off the main clock's auto-advance means each test sees
 * exactly 600 ms of animation before it inspects anything.
 */
package net.torlazo.radio.tv.visualizer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** TvVisualizerHost draws canvas presets from the engine's frames; GL presets fall back to canvas here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvVisualizerHostTest {
    /**
     * Launches a plain ComponentActivity, so only the content set in show() is on screen.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Cyan is the theme's first color, which matches the lit-pixel test below: high blue and low
     * red.
     */
    private val theme = StationTheme(Color.Cyan, Color.Magenta, Color.Yellow, Color.Black, Color.DarkGray, 0)
    /**
     * A fixed frame with strong levels, a flat spectrum at 0.6 and a sine waveform of amplitude
     * 0.8 advancing 0.2 rad per sample, so the scope has a real trace to draw.
     */
    private val frames = MutableStateFlow(
        AudioReactiveFrame(
            timestampNanos = 1L, valid = true, rms = 0.5f, peak = 0.9f, energy = 0.8f,
            bass = 0.7f, mids = 0.5f, treble = 0.4f, onset = 0.5f, beatPulse = 0.8f,
            spectrum = FloatArray(AudioReactiveFrame.SPECTRUM_BINS) { 0.6f },
            waveform = FloatArray(AudioReactiveFrame.WAVEFORM_SAMPLES) { sin(it * 0.2f) * 0.8f },
        ),
    )

    private fun show(presetId: String) {
        // Must be set before setContent, so the animation advances only through the explicit
        // advanceTimeBy below.
        compose.mainClock.autoAdvance = false
        compose.setContent {
            Box(Modifier.size(320.dp, 180.dp).background(Color.Black)) {
                TvVisualizerHost(TvVisualizerPresets.byId(presetId), frames, theme, reduceMotion = false, artwork = {})
            }
        }
        compose.mainClock.advanceTimeBy(600L)
    }

    @Test
    fun canvasPresetPaintsTheFrame() {
        // The render path is read after show(), because the host sets it while composing the
        // preset.
        show(TvVisualizerPresets.RETRO_SCOPE)
        assertEquals("canvas_retro_scope", TvVisualizerMetrics.renderPath)
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // The cyan trace over the black box; an idle frame lights under 1000 (grid and flat baseline).
        val lit = pixels.count { android.graphics.Color.blue(it) > 60 && android.graphics.Color.red(it) < 60 }
        // The count must exceed 3000, well above the idle level given in the comment above.
        assertTrue("lit pixels: $lit", lit > 3000)
    }

    @Test
    fun glPresetFallsBackToCanvasWithoutGl() {
        // This precondition pins down the environment: Robolectric reports no OpenGL ES 2 support
        // here.
        assertFalse(TvVisualizerCapabilities.openGlEs2Supported(compose.activity))
        show(TvVisualizerPresets.SOLAR_FLARE)
        // Both the renderer and the reported active preset switch to the neon spectrum, not just
        // the drawing path.
        assertEquals("canvas_neon", TvVisualizerMetrics.renderPath)
        assertEquals(TvVisualizerPresets.NEON_SPECTRUM, TvVisualizerMetrics.activePresetId)
    }
}
