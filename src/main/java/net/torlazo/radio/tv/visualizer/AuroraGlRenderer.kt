/*
 * Draws an animated aurora shader over the whole GL surface, feeding it audio levels, palette
 * colours, a reduce-motion flag and an intensity setting that are pulled from suppliers on every
 * frame. onSurfaceCreated compiles and links the program, looks up its attribute and uniform
 * locations, and only then marks the renderer healthy. onSurfaceChanged stores the size and sets
 * the viewport, and onDrawFrame uploads the uniforms and draws a four-vertex strip. The volatile
 * healthy flag is shared with callers of release(). Once it is cleared, frames only clear to
 * black, and onError fires at most once. Each healthy frame's CPU time is measured, and every
 * frame except the first is recorded.
 */
package net.torlazo.radio.tv.visualizer

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import androidx.compose.ui.graphics.Color
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import net.torlazo.radio.ui.theme.StationTheme
import net.torlazo.radio.visualizer.AudioReactiveFrame

/**
 * Renders the aurora [FRAGMENT_SRC] over a full-screen quad and reports per-frame CPU cost to
 * [TvVisualizerMetrics]. The [AudioReactiveFrame] is read through [frameSupplier] each frame.
 *
 * Any GL problem flips [healthy] off, after which frames are cleared to black, and [onError] is
 * notified exactly once.
 */
internal class AuroraGlRenderer(
    private val frameSupplier: () -> AudioReactiveFrame,
    private val paletteSupplier: () -> StationTheme,
    private val reduceMotionSupplier: () -> Boolean,
    private val intensitySupplier: () -> TvVisualizerIntensity,
    private val onError: () -> Unit,
) : GLSurfaceView.Renderer {

    /**
     * Starts false, so any frame drawn before setup finishes only clears the surface. It is set
     * true only as the last step of a successful onSurfaceCreated, and it is volatile because
     * release() may run off the GL thread.
     */
    @Volatile
    private var healthy = false
    /**
     * Set once by fail() and never reset, so onError runs at most once over this renderer's
     * lifetime, even after a later surface is recreated and fails again.
     */
    @Volatile private var reported = false

    /**
     * A value of 0 means no linked program; onDrawFrame checks it together with healthy before
     * drawing.
     */
    private var program = 0
    /**
     * Holds the start time of the previous healthy frame and stays 0 until one is drawn. It is
     * used only to skip recording the very first frame.
     */
    private var lastFrameNs = 0L

    /**
     * Locations stay -1 until they are looked up. GL returns -1 for names the linked shader does
     * not actively use, and it ignores uniform uploads to location -1.
     */
    private var aPos = -1
    private var uRes = -1
    private var uTime = -1
    private var uBass = -1
    private var uMids = -1
    private var uTreble = -1
    private var uSpeed = -1
    private var uCurve = -1
    private var uRipple = -1
    private var uPresence = -1
    private var uBeat = -1
    private var uC1 = -1
    private var uC2 = -1
    private var uC3 = -1

    /** Full-screen triangle-strip quad in NDC. */
    private var quad: FloatBuffer = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))

    /**
     * Reset in onSurfaceCreated, so uTime counts seconds from the current surface's setup rather
     * than from construction.
     */
    private var startMs: Long = SystemClock.elapsedRealtime()
    /**
     * Starts at 1 and is kept at 1 or more, so uRes is never zero in either axis.
     */
    private var width = 1
    private var height = 1

    /** Releases GL readiness so a late [onDrawFrame] callback only clears the surface. */
    fun release() {
        // Only clears the flag. The program and buffer are left as they are, and later frames take
        // the clear-only path.
        healthy = false
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Cleared first so that a failed rebuild on a new context leaves the renderer unhealthy
        // instead of keeping an earlier true value.
        healthy = false
        program = buildProgram(VERTEX_SRC, FRAGMENT_SRC)
        // A value of 0 means compile or link failed. fail() then reports the error, and healthy
        // stays false.
        if (program == 0) {
            fail(); return
        }
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        uRes = GLES20.glGetUniformLocation(program, "uRes")
        uTime = GLES20.glGetUniformLocation(program, "uTime")
        uBass = GLES20.glGetUniformLocation(program, "uBass")
        uMids = GLES20.glGetUniformLocation(program, "uMids")
        uTreble = GLES20.glGetUniformLocation(program, "uTreble")
        uSpeed = GLES20.glGetUniformLocation(program, "uSpeed")
        uCurve = GLES20.glGetUniformLocation(program, "uCurve")
        uRipple = GLES20.glGetUniformLocation(program, "uRipple")
        uPresence = GLES20.glGetUniformLocation(program, "uPresence")
        uBeat = GLES20.glGetUniformLocation(program, "uBeat")
        uC1 = GLES20.glGetUniformLocation(program, "uC1")
        uC2 = GLES20.glGetUniformLocation(program, "uC2")
        uC3 = GLES20.glGetUniformLocation(program, "uC3")
        // Black is used both as the background behind the aurora and as the whole output of the
        // unhealthy fallback path.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        startMs = SystemClock.elapsedRealtime()
        // Set only after every location is stored, so onDrawFrame never sees healthy with stale or
        // unset locations.
        healthy = true
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        // For example, a reported 0x0 surface becomes 1x1, keeping both the viewport and the uRes
        // uniform nonzero.
        width = w.coerceAtLeast(1)
        height = h.coerceAtLeast(1)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Fallback path: it clears and returns without timing, so lastFrameNs and the metrics are
        // left untouched.
        if (!healthy || program == 0) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            return
        }
        // Taken before the suppliers are called, so their cost counts toward the recorded frame
        // time.
        val t0 = System.nanoTime()
        try {
            val f = frameSupplier()
            val palette = paletteSupplier()
            // Only these two suppliers have fallbacks. An exception from frameSupplier or
            // paletteSupplier reaches the catch below and disables the renderer.
            val reduce = reduceMotionGuard()
            val intensity = intensityGuard()
            // When the frame is not valid, the three band uniforms are sent as 0, and
            // scenePresence, beatAccent and intensitySpeed receive live=false.
            val live = f.valid
            // Elapsed wall time in seconds; for example, 90,500 ms since setup gives t = 90.5.
            val t = (SystemClock.elapsedRealtime() - startMs) / 1000f
            // Energy and beatPulse are clamped to 0..1 first, so NaN or out-of-range audio values
            // never reach the shader maths.
            val basePresence = AuroraShaderMath.scenePresence(live, clampUnit(f.energy))
            val baseBeat = AuroraShaderMath.beatAccent(clampUnit(f.beatPulse), reduce, live)

            // Cleared before drawing, even though the quad covers the full viewport.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            GLES20.glUniform2f(uRes, width.toFloat(), height.toFloat())
            GLES20.glUniform1f(uTime, t)
            GLES20.glUniform1f(uBass, if (live) clampUnit(f.bass) else 0f)
            GLES20.glUniform1f(uMids, if (live) clampUnit(f.mids) else 0f)
            GLES20.glUniform1f(uTreble, if (live) clampUnit(f.treble) else 0f)
            // Speed depends on reduce-motion, liveness and the intensity's motionScale. Curve and
            // ripple depend only on reduce-motion.
            GLES20.glUniform1f(uSpeed, AuroraShaderMath.intensitySpeed(reduce, live, intensity.motionScale))
            GLES20.glUniform1f(uCurve, AuroraShaderMath.curveScale(reduce))
            GLES20.glUniform1f(uRipple, AuroraShaderMath.rippleScale(reduce))
            // The intensity's visualGain scales the base presence and beatScale scales the beat
            // accent. The shader multiplies the scene by presence, then adds uC1 times beat.
            GLES20.glUniform1f(uPresence, AuroraShaderMath.intensityPresence(basePresence, intensity.visualGain))
            GLES20.glUniform1f(uBeat, AuroraShaderMath.intensityBeat(baseBeat, intensity.beatScale))
            // The three palette accents map to uC1, uC2 and uC3, which colour the ribbons and glow
            // clouds.
            uploadColor(uC1, palette.accent)
            uploadColor(uC2, palette.accent2)
            uploadColor(uC3, palette.accent3)

            // The attribute is enabled only for this draw and disabled afterwards. The four
            // vertices form a two-triangle strip covering NDC from -1 to 1 in both axes.
            GLES20.glEnableVertexAttribArray(aPos)
            // Rewound so GL reads the vertex data from the first float.
            quad.position(0)
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(aPos)
        } catch (t: Throwable) {
            fail() // a GL exception in the draw path must not escape onDrawFrame
        }
        // Measured even when the draw path failed, so a failing frame still contributes its cost
        // once a previous frame exists.
        val frameNs = System.nanoTime() - t0
        // The first healthy frame has lastFrameNs = 0 and is not recorded; every later frame is.
        if (lastFrameNs != 0L) TvVisualizerMetrics.recordFrame(frameNs)
        lastFrameNs = t0
    }

    /** Reduce-motion falls back to false (animations on) if the supplier throws. */
    private fun reduceMotionGuard(): Boolean = try {
        reduceMotionSupplier()
    } catch (_: Throwable) {
        false
    }

    /** Intensity falls back to Normal if the supplier throws. */
    private fun intensityGuard(): TvVisualizerIntensity = try {
        intensitySupplier()
    } catch (_: Throwable) {
        TvVisualizerIntensity.NORMAL
    }

    /**
     * Every call clears healthy, but onError runs only on the first call.
     */
    private fun fail() {
        healthy = false
        if (!reported) {
            reported = true
            onError()
        }
    }

    private fun uploadColor(location: Int, c: Color) {
        // Unused colour uniforms are skipped. Each channel is clamped to 0..1 before upload.
        if (location < 0) return
        GLES20.glUniform3f(
            location,
            c.red.coerceIn(0f, 1f),
            c.green.coerceIn(0f, 1f),
            c.blue.coerceIn(0f, 1f),
        )
    }

    /** Clamps to 0..1, mapping NaN and infinities to 0. */
    private fun clampUnit(v: Float): Float =
        if (!v.isNaN() && !v.isInfinite()) v.coerceIn(0f, 1f) else 0f

    /**
     * Returns a linked program handle, or 0 if either stage fails to compile or the link fails.
     */
    private fun buildProgram(vs: String, fs: String): Int {
        val v = compile(GLES20.GL_VERTEX_SHADER, vs)
        val f = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        // GL ignores deleting shader 0, so this cleanup works when only one of the two stages
        // failed.
        if (v == 0 || f == 0) { GLES20.glDeleteShader(v); GLES20.glDeleteShader(f); return 0 }
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, v)
        GLES20.glAttachShader(p, f)
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        // The link status is read before the shaders are deleted. Deleting them after linking does
        // not affect the linked program.
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        // Shaders are no longer needed once linked.
        GLES20.glDeleteShader(v)
        GLES20.glDeleteShader(f)
        // On link failure the program is deleted and 0 is returned, which onSurfaceCreated treats
        // as a failure.
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(p)
            return 0
        }
        return p
    }

    /**
     * Returns the compiled shader handle, or 0 on a compile error. The info log is not read.
     */
    private fun compile(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val status = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteShader(s)
            return 0
        }
        return s
    }

    private companion object {
        /**
         * GL reads this memory directly, so it is a direct buffer in native byte order with 4
         * bytes per float. The quad's 8 floats take 32 bytes, and the position is reset to 0 after
         * filling.
         */
        fun floatBuffer(data: FloatArray): FloatBuffer {
            val bb = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
            val fb = bb.asFloatBuffer()
            fb.put(data)
            fb.position(0)
            return fb
        }

        /** Minimal pass-through vertex stage emitting a 0..1 uv for the fragment shader. */
        const val VERTEX_SRC = """
            attribute vec2 aPos;
            varying vec2 vUv;
            void main() {
                vUv = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """

        /**
         * Aurora "ribbon curtains": five sine-modulated glowing bands in back, main and front
         * layers over two soft background glow clouds; bass widens and shifts them, mids lift
         * the main layer and treble drives the front edge, followed by a Reinhard tone map.
         */
        const val FRAGMENT_SRC = """
            precision mediump float;
            varying vec2 vUv;
            uniform vec2 uRes;
            uniform float uTime, uBass, uMids, uTreble, uSpeed, uCurve, uRipple, uPresence, uBeat;
            uniform vec3 uC1, uC2, uC3;

            // Curved vertical centre of a ribbon along x. Three sine terms at different x-frequencies
            // => the curvature varies across the width (a flowing curtain, not a straight bar).
            float ribbonCentre(float x, float baseY, float phase, float travel, float t) {
                float w = sin(x * 1.6 + phase + t * travel);
                w += 0.5 * sin(x * 3.7 - phase * 1.3 + t * travel * 1.4);
                w += 0.25 * sin(x * 7.3 + phase * 0.6 - t * travel * 0.8);
                return baseY + uCurve * 0.14 * w;
            }

            // Soft-edged ribbon body with vertical striation + optional fine treble ripple.
            // Gaussian falloff => soft edges and depth; peak is a little above 1.0 (RIBBON_PEAK_GAIN).
            float ribbonBody(vec2 p, float centre, float halfW, float striationFreq, float t) {
                float d = p.y - centre;
                float edge = exp(-(d * d) / (2.0 * halfW * halfW));
                float striate = 0.62 + 0.38 * sin(p.x * striationFreq + t * 2.0 + centre * 6.0);
                float fine = 1.0 + uRipple * 0.12 * sin(p.x * 90.0 - t * 8.0);
                return edge * striate * fine;
            }

            void main() {
                vec2 uv = vUv;
                float t = mod(uTime * 0.05 * uSpeed, 628.31853);
                float bassSwell = 0.5 + 0.5 * clamp(uBass, 0.0, 1.0);
                float midF = clamp(uMids, 0.0, 1.0);
                float trebF = clamp(uTreble, 0.0, 1.0);

                vec3 col = vec3(0.0);

                // Two very soft background glow clouds — fill the dark, never dominate (CLOUD_CONTRIB).
                vec2 g1 = vec2(0.30 + 0.05 * sin(t * 0.30), 0.32 + 0.04 * cos(t * 0.23));
                vec2 g2 = vec2(0.72 + 0.05 * cos(t * 0.19), 0.70 + 0.04 * sin(t * 0.27));
                col += uC1 * 0.10 * exp(-dot(uv - g1, uv - g1) / 0.14);
                col += uC3 * 0.10 * exp(-dot(uv - g2, uv - g2) / 0.16);

                // Back layer — wide, dim, slow (depth behind the main curtains).
                float cA = ribbonCentre(uv.x, 0.30, 0.0, 0.9, t) + bassSwell * 0.04;
                col += uC1 * 0.34 * ribbonBody(uv, cA, 0.150 + 0.05 * bassSwell, 5.0, t);
                float cB = ribbonCentre(uv.x, 0.64, 2.1, 0.7, t) - bassSwell * 0.03;
                col += uC3 * 0.30 * ribbonBody(uv, cB, 0.140 + 0.05 * bassSwell, 4.0, t);

                // Main layer — the saturated aurora curtains; mids lift them, bass widens them.
                float cC = ribbonCentre(uv.x, 0.40, 1.0, 1.2, t * 1.10) + bassSwell * 0.05;
                col += uC2 * (0.70 + 0.10 * midF) * ribbonBody(uv, cC, 0.075 + 0.030 * bassSwell, 12.0, t);
                float cD = ribbonCentre(uv.x, 0.55, 3.3, 1.35, t * 1.05) + bassSwell * 0.04;
                col += uC1 * (0.72 + 0.10 * midF) * ribbonBody(uv, cD, 0.062 + 0.026 * bassSwell, 14.0, t);

                // Front layer — thin, bright treble edge; the only ribbon treble really drives.
                float cE = ribbonCentre(uv.x, 0.47, 5.0, 1.6, t * 1.30);
                col += uC2 * (0.44 + 0.30 * trebF) * ribbonBody(uv, cE, 0.022, 22.0, t * 1.4);

                col *= uPresence;                 // AuroraShaderMath.scenePresence (energy / idle)
                col += uC1 * uBeat;               // AuroraShaderMath.beatAccent (short, small)

                col = min(col, vec3(4.0));        // AuroraShaderMath.PRE_TONEMAP_CEIL -> toneMap <= 0.8
                col = col / (vec3(1.0) + col);    // Reinhard tone map -> never reaches 1.0
                col = clamp(col, 0.0, 1.0);
                gl_FragColor = vec4(col, 1.0);
            }
        """
    }
}
