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
 * Abstract OpenGL ES 2.0 "plasma" visualization drawn as one fullscreen quad.
 * Bass drives the plasma flow speed, mids the domain warp, treble the fine
 * detail, energy the brightness, contour contrast and saturation, and the beat
 * pulse a small brightness boost.
 *
 * Any thrown GL/shader exception marks [healthy] false and reports once via
 * [onError]; after that only the screen is cleared.
 *
 * See [LiquidPlasmaShaderMath] for the mapping logic used for the uniforms and
 * [TvVisualizerMetrics] for the recorded draw cost.
 */
internal class PlasmaGlRenderer(
    private val frameSupplier: () -> AudioReactiveFrame,
    private val paletteSupplier: () -> StationTheme,
    private val reduceMotionSupplier: () -> Boolean,
    private val intensitySupplier: () -> TvVisualizerIntensity,
    private val onError: () -> Unit,
) : GLSurfaceView.Renderer {

    private var program = 0
    /**
     * -1 is GL's "not found" value and stays until the first successful onSurfaceCreated.
     */
    private var aPos = -1
    private var uRes = -1
    private var uTime = -1
    private var uWarp = -1
    private var uDetail = -1
    private var uBrightness = -1
    private var uBeat = -1
    private var uContrast = -1
    private var uSat = -1
    private var uC1 = -1
    private var uC2 = -1
    private var uC3 = -1

    /**
     * Corners of clip space in strip order: bottom-left, bottom-right, top-left, top-right, two
     * floats each.
     */
    private var quad: FloatBuffer = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    private var startMs = SystemClock.elapsedRealtime()
    private var width = 1
    private var height = 1

    /** Accumulated plasma flow parameter, advanced by a bass-proportional rate. */
    private var flowAccum = 0f
    /** Monotonic timestamp (ms) of the last flow accumulation step. */
    private var lastAccumMs = 0L

    /** False until a program is built and after any failure; while false only the screen is cleared. */
    @Volatile
    private var healthy = false

    /** Ensures a failure is reported to the host at most once. */
    @Volatile
    private var reported = false

    /**
     * Stops further rendering by clearing the healthy flag the next frame consults.
     */
    fun release() {
        healthy = false
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Unhealthy while the program is rebuilt. A new surface may bring a new GL context, so the
        // program and every location are fetched again here, and a later success re-enables
        // drawing even after release() or fail().
        healthy = false
        program = buildProgram(VERTEX_SRC, FRAGMENT_SRC)
        if (program == 0) {
            fail()
            return
        }
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        uRes = GLES20.glGetUniformLocation(program, "uRes")
        uTime = GLES20.glGetUniformLocation(program, "uTime")
        uWarp = GLES20.glGetUniformLocation(program, "uWarp")
        uDetail = GLES20.glGetUniformLocation(program, "uDetail")
        uBrightness = GLES20.glGetUniformLocation(program, "uBrightness")
        uBeat = GLES20.glGetUniformLocation(program, "uBeat")
        uContrast = GLES20.glGetUniformLocation(program, "uContrast")
        uSat = GLES20.glGetUniformLocation(program, "uSat")
        uC1 = GLES20.glGetUniformLocation(program, "uC1")
        uC2 = GLES20.glGetUniformLocation(program, "uC2")
        uC3 = GLES20.glGetUniformLocation(program, "uC3")
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        startMs = SystemClock.elapsedRealtime()
        // Starting the accumulation clock here makes the first draw's dt near zero rather than the
        // time spent before the surface existed.
        lastAccumMs = startMs
        flowAccum = 0f
        healthy = true
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        // Zero sizes are raised to 1 so the aspect-ratio uniform never divides by zero; the shader
        // also guards with max(uRes.y, 1.0).
        width = w.coerceAtLeast(1)
        height = h.coerceAtLeast(1)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // program == 0 covers a draw that arrives before a successful onSurfaceCreated.
        if (!healthy || program == 0) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            return
        }
        // Draw cost telemetry covers only healthy draws (including ones that fail
        // mid-draw); the very first such draw is not recorded.
        val t0 = System.nanoTime()
        try {
            val f = frameSupplier()
            val palette = paletteSupplier()
            val reduce = guardReduce()
            val intensity = guardIntensity()
            // An invalid frame zeroes every audio input, leaving a calm, dim plasma instead of
            // stale or garbage values.
            val valid = f.valid
            val nowMs = SystemClock.elapsedRealtime()
            // Advance the plasma flow by a bass-proportional rate (clamped dt guards
            // against the monotonic clock jumping or pausing).
            val dt = (nowMs - lastAccumMs).coerceIn(0L, 64L) / 1_000f
            lastAccumMs = nowMs
            val bassAmt = if (valid) clampUnit(f.bass) else 0f
            flowAccum = (flowAccum +
                LiquidPlasmaShaderMath.flowSpeed(bassAmt) * dt *
                LiquidPlasmaShaderMath.speed(reduce, intensity.motionScale)) %
                // Wrapping keeps the flow value below 628.3185, so the mediump shader still sees
                // fractional changes in t after long uptime instead of an ever-growing number.
                628.3185f
            val t = flowAccum
            val mids = if (valid) clampUnit(f.mids) else 0f
            val trebleAmt = if (valid) clampUnit(f.treble) else 0f
            val brightness = LiquidPlasmaShaderMath.intensityBrightness(
                LiquidPlasmaShaderMath.sceneBrightness(if (valid) clampUnit(f.energy) else 0f),
                intensity.visualGain,
            )
            // Beat boost and beat contour both take the reduce-motion flag and are
            // scaled by the intensity beat scale.
            val beat = LiquidPlasmaShaderMath.intensityBeat(
                LiquidPlasmaShaderMath.beatBoost(if (valid) clampUnit(f.beatPulse) else 0f, reduce),
                intensity.beatScale,
            )
            val contour = LiquidPlasmaShaderMath.intensityContour(
                LiquidPlasmaShaderMath.contourContrast(if (valid) clampUnit(f.energy) else 0f),
                LiquidPlasmaShaderMath.beatContour(if (valid) clampUnit(f.beatPulse) else 0f, reduce),
                intensity.beatScale,
            )

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            GLES20.glUniform2f(uRes, width.toFloat(), height.toFloat())
            GLES20.glUniform1f(uTime, t)
            GLES20.glUniform1f(uWarp, LiquidPlasmaShaderMath.warpAmount(mids))
            GLES20.glUniform1f(uDetail, LiquidPlasmaShaderMath.detail(trebleAmt))
            GLES20.glUniform1f(uBrightness, brightness)
            GLES20.glUniform1f(uBeat, beat)
            // Audio energy drives the iso-band contrast and the saturation.
            val energy = if (valid) clampUnit(f.energy) else 0f
            GLES20.glUniform1f(uContrast, contour)
            GLES20.glUniform1f(uSat, LiquidPlasmaShaderMath.saturation(energy))
            uploadColor(uC1, palette.accent)
            uploadColor(uC2, palette.accent2)
            uploadColor(uC3, palette.accent3)

            GLES20.glEnableVertexAttribArray(aPos)
            // glVertexAttribPointer reads from the buffer's current position, so it is reset to
            // the first vertex before every draw.
            quad.position(0)
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            // Four vertices as a triangle strip form two triangles that cover the whole viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(aPos)
        } catch (t: Throwable) {
            // Any throwable, including from frameSupplier or paletteSupplier, stops all later
            // drawing until the surface is created again.
            fail()
        }
        val frameNs = System.nanoTime() - t0
        // The value recorded spans this draw's start to its end, and only once a previous draw's
        // start exists.
        if (lastFrameNs != 0L) TvVisualizerMetrics.recordFrame(frameNs)
        lastFrameNs = t0
    }

    // A throwing reduce/intensity supplier never aborts a draw: each falls back
    // to a default (off / NORMAL).
    private fun guardReduce(): Boolean = try {
        reduceMotionSupplier()
    } catch (t: Throwable) {
        false
    }

    private fun guardIntensity(): TvVisualizerIntensity = try {
        intensitySupplier()
    } catch (t: Throwable) {
        TvVisualizerIntensity.NORMAL
    }

    /** Mark unhealthy and notify the host at most once. */
    private fun fail() {
        healthy = false
        // The flag is not cleared by a later successful onSurfaceCreated, so onError fires at most
        // once per renderer.
        if (!reported) {
            reported = true
            onError()
        }
    }

    private fun uploadColor(location: Int, c: Color) {
        // A location of -1 means the shader has no active uniform of that name, so the upload is
        // skipped.
        if (location < 0) return
        GLES20.glUniform3f(
            location,
            c.red.coerceIn(0f, 1f),
            c.green.coerceIn(0f, 1f),
            c.blue.coerceIn(0f, 1f),
        )
    }

    private fun clampUnit(v: Float): Float =
        if (v.isNaN() || v.isInfinite()) 0f else v.coerceIn(0f, 1f)

    private fun buildProgram(vs: String, fs: String): Int {
        val v = compile(GLES20.GL_VERTEX_SHADER, vs)
        val f = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        // A zero return is the failure signal that onSurfaceCreated turns into fail().
        if (v == 0 || f == 0) {
            // Deleting 0 is ignored by GL, so only the shader that compiled is freed.
            GLES20.glDeleteShader(v)
            GLES20.glDeleteShader(f)
            return 0
        }
        val prog = GLES20.glCreateProgram()
        GLES20.glAttachShader(prog, v)
        GLES20.glAttachShader(prog, f)
        GLES20.glLinkProgram(prog)
        val status = IntArray(1)
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status, 0)
        // Deleting shaders after linking only flags them; GL frees them with the program.
        GLES20.glDeleteShader(v)
        GLES20.glDeleteShader(f)
        // On link failure the program is deleted here and 0 returned, so no half-built program is
        // kept.
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(prog)
            return 0
        }
        return prog
    }

    private fun compile(type: Int, src: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, src)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        // A failed compile yields 0 and frees the shader object.
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    private companion object {
        @Deprecated("Use GLSL shader assets")
        const val VERTEX_SRC = """
            attribute vec2 aPos;
            varying vec2 vUv;
            void main() {
                vUv = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """

        @Deprecated("Use GLSL shader assets")
        const val FRAGMENT_SRC = """
            precision mediump float;
            varying vec2 vUv;
            uniform vec2 uRes;
            uniform float uTime, uWarp, uDetail, uBrightness, uBeat, uContrast, uSat;
            uniform vec3 uC1, uC2, uC3;

            void main() {
                vec2 p = (vUv - 0.5);
                p.x *= uRes.x / max(uRes.y, 1.0);
                float t = uTime;
                float d = uDetail;                                  // 1.0 .. 2.4 (treble)

                // --- two domain-warp iterations + moving centres ---
                vec2 p1 = p + (0.06 + 0.20 * uWarp) * vec2(sin(p.y * 6.0 + t), cos(p.x * 6.5 - t * 0.9));
                vec2 p2 = p1 + (0.03 + 0.12 * uWarp) * vec2(sin((p1.x + p1.y) * 9.0 - t * 1.1),
                                                            cos((p1.x - p1.y) * 8.0 + t * 0.8));
                vec2 c1 = vec2(0.34 * sin(t * 0.30), 0.26 * cos(t * 0.23));
                vec2 c2 = vec2(-0.40 * cos(t * 0.19), 0.32 * sin(t * 0.27));

                // --- large structures: ~3-5 across the screen width ---
                float big = 0.0;
                big += sin(p2.x * 11.0 + t * 0.55);
                big += sin(p2.y * 13.0 - t * 0.50);
                big += sin(length(p2 - c1) * 12.0 + t * 0.90);
                big += sin(length(p2 + c2) * 10.0 - t * 0.70);
                big *= 0.25;                                         // ~[-1, 1]

                // --- medium warped structures: ~6-10 across ---
                float mid = 0.0;
                mid += sin((p2.x + p2.y) * 23.0 * d - t * 1.30);
                mid += sin((p2.x - p2.y) * 21.0 * d + t * 1.00);
                mid *= 0.5;

                // --- fine detail: subtle, treble-gated ---
                float fine = sin((p2.x * 40.0 - p2.y * 34.0) * d + t * 1.7);

                // --- background depth layer: larger, darker, slower ---
                float bg = 0.55 * sin(p.x * 7.0 + t * 0.22) + 0.45 * sin(p.y * 6.0 - t * 0.18);

                float fieldN = 0.5 + 0.5 * (big * 0.78 + mid * 0.30);
                fieldN = clamp(fieldN + bg * 0.09 + fine * 0.06 * (d - 1.0), 0.0, 1.0);

                // --- nonlinear shaping -> discrete zones + genuine near-black valleys ---
                float shaped = pow(fieldN, uContrast * 0.35 + 0.9);   // exponent ~1.29 .. 1.95
                float darkM   = 1.0 - smoothstep(0.16, 0.40, shaped);
                float midM    = smoothstep(0.28, 0.46, shaped) * (1.0 - smoothstep(0.54, 0.72, shaped));
                float brightM = smoothstep(0.60, 0.82, shaped);
                float ridgeM  = clamp(
                    (1.0 - smoothstep(0.0, 0.05, abs(shaped - 0.48))) +
                    (1.0 - smoothstep(0.0, 0.045, abs(shaped - 0.72))), 0.0, 1.0);

                vec3 col = uC1 * 0.05 * darkM;                        // near-black tinted valley
                col += uC1 * midM * (0.50 + 0.28 * uSat);
                col += uC2 * brightM * (0.62 + 0.24 * uSat);
                col += uC3 * ridgeM * 0.26;                           // narrow luminous contour
                col += mix(uC1, uC3, 0.5) * (0.5 + 0.5 * bg) * 0.08;  // faint background wash

                col *= uBrightness * uBeat;
                col *= (1.0 - 0.24 * smoothstep(0.9, 1.6, length(p)));   // gentle vignette

                col = min(col, vec3(4.0));
                col = col / (vec3(1.0) + col);
                col = clamp(col, 0.0, 1.0);
                gl_FragColor = vec4(col, 1.0);
            }
        """

        /** Build a native-order float buffer from [data] for a vertex attribute. */
        fun floatBuffer(data: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply { put(data); position(0) }
    }

    /** Start timestamp (ns) of the previous healthy draw. */
    private var lastFrameNs = 0L
}
