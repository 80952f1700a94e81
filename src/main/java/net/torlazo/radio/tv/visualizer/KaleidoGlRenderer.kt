/*
 * Renders a full-screen, audio-reactive mandala with OpenGL ES 2.0 inside a GLSurfaceView.
 * onSurfaceCreated compiles and links the two shader sources and caches the attribute and uniform
 * locations. onSurfaceChanged records the viewport size. onDrawFrame pulls the latest audio frame,
 * palette and settings through the supplier lambdas, turns them into uniform values with
 * KaleidoPulseShaderMath, and draws one quad that the fragment shader fills pixel by pixel. A
 * shared healthy flag gates drawing: a build or draw failure clears it so later frames only clear
 * to black, and onError is raised at most once per renderer.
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
 * Kaleidoscope / mandala GLSL renderer. Draws a beat-reactive mandala in radial symmetry on
 * the GPU. All per-frame inputs come in through the `*Supplier` lambdas.
 */
internal class KaleidoGlRenderer(
    private val frameSupplier: () -> AudioReactiveFrame,
    private val paletteSupplier: () -> StationTheme,
    private val reduceMotionSupplier: () -> Boolean,
    private val intensitySupplier: () -> TvVisualizerIntensity,
    private val onError: () -> Unit,
) : GLSurfaceView.Renderer {

    /**
     * Set only after a successful program build in onSurfaceCreated. It is volatile so that a
     * write from release() on another thread is seen by the thread that reads it in onDrawFrame.
     */
    @Volatile
    private var healthy = false
    /**
     * Latched the first time fail() runs and never reset, so onError fires at most once even if a
     * new surface rebuilds the program and fails again.
     */
    @Volatile private var reported = false
    /**
     * GL program handle; 0 means there is no usable program, and onDrawFrame treats that like an
     * unhealthy state.
     */
    private var program = 0
    /**
     * Four clip-space corners in triangle-strip order, (-1,-1), (1,-1), (-1,1), (1,1), which form
     * two triangles covering the whole viewport.
     */
    private var quad: FloatBuffer = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Attribute and uniform locations start at -1 and are fetched again on every onSurfaceCreated,
     * because each new context gets its own program.
     */
    private var aPos = -1
    private var uRes = -1
    private var uTime = -1
    private var uSpin = -1
    private var uDetail = -1
    private var uPulse = -1
    private var uBrightness = -1
    private var uContrast = -1
    private var uGlow = -1
    private var uBreath = -1
    private var uMids = -1
    private var uTreble = -1
    private var uC1 = -1
    private var uC2 = -1
    private var uC3 = -1
    /**
     * Time origin for uTime; it is reset when the surface is created, so shader time restarts from
     * zero with each new context.
     */
    private var startMs = SystemClock.elapsedRealtime()
    /**
     * Holds the start time of the previous frame; it is only compared with zero, so the very first
     * frame's cost is not recorded.
     */
    private var lastFrameNs = 0L
    /**
     * Start at 1 and are kept at least 1, so the size uploaded to uRes never has a zero dimension.
     */
    private var width = 1
    private var height = 1

    /**
     * Stops drawing without deleting any GL objects; a later onSurfaceCreated sets healthy again.
     */
    fun release() { healthy = false }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Cleared first so that an early return after a failed build leaves the renderer in its
        // not-drawing state.
        healthy = false
        program = buildProgram(VERTEX_SRC, FRAGMENT_SRC)
        if (program == 0) { fail(); return }
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        uRes = GLES20.glGetUniformLocation(program, "uRes")
        uTime = GLES20.glGetUniformLocation(program, "uTime")
        uSpin = GLES20.glGetUniformLocation(program, "uSpin")
        uDetail = GLES20.glGetUniformLocation(program, "uDetail")
        uPulse = GLES20.glGetUniformLocation(program, "uPulse")
        uBrightness = GLES20.glGetUniformLocation(program, "uBrightness")
        uContrast = GLES20.glGetUniformLocation(program, "uContrast")
        uGlow = GLES20.glGetUniformLocation(program, "uGlow")
        uBreath = GLES20.glGetUniformLocation(program, "uBreath")
        uMids = GLES20.glGetUniformLocation(program, "uMids")
        uTreble = GLES20.glGetUniformLocation(program, "uTreble")
        uC1 = GLES20.glGetUniformLocation(program, "uC1")
        uC2 = GLES20.glGetUniformLocation(program, "uC2")
        uC3 = GLES20.glGetUniformLocation(program, "uC3")
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        startMs = SystemClock.elapsedRealtime()
        healthy = true
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        // For example, a reported 0 x 720 surface becomes a 1 x 720 viewport.
        width = w.coerceAtLeast(1); height = h.coerceAtLeast(1)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Without a usable program the screen is still cleared to the black set by glClearColor,
        // and the frame is not timed.
        if (!healthy || program == 0) { GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); return }
        val t0 = System.nanoTime()
        try {
            val f = frameSupplier()
            val palette = paletteSupplier()
            // These two settings go through guards that fall back to defaults. A throw from the
            // frame or palette supplier instead reaches the catch below and disables the renderer.
            val reduce = guardReduce()
            val intensity = guardIntensity()
            // An invalid frame zeroes every audio band, so the mandala keeps moving with time
            // alone but shows no reaction to the audio.
            val valid = f.valid
            // Seconds since surface creation; for example, 2500 ms elapsed gives 2.5.
            val tSec = (SystemClock.elapsedRealtime() - startMs) / 1000f
            val bass = if (valid) clampUnit(f.bass) else 0f
            val mids = if (valid) clampUnit(f.mids) else 0f
            val treble = if (valid) clampUnit(f.treble) else 0f
            val energy = if (valid) clampUnit(f.energy) else 0f
            val beat = if (valid) clampUnit(f.beatPulse) else 0f
            // Brightness follows overall energy and is then scaled by the intensity gain. Pulse
            // combines bass and beat, takes reduce-motion into account, and is then scaled by the
            // intensity beat factor.
            val bright = KaleidoPulseShaderMath.intensityBrightness(
                KaleidoPulseShaderMath.sceneBrightness(energy),
                intensity.visualGain,
            )
            val pulse = KaleidoPulseShaderMath.intensityPulse(
                KaleidoPulseShaderMath.pulseWave(bass, beat, reduce),
                intensity.beatScale,
            )

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            GLES20.glUniform2f(uRes, width.toFloat(), height.toFloat())
            GLES20.glUniform1f(uTime, tSec)
            // The rotation rate is the mids-driven speed multiplied by a factor from reduce-motion
            // and the intensity motion scale; the shader adds uTime times this rate to the angle.
            GLES20.glUniform1f(
                uSpin,
                KaleidoPulseShaderMath.rotationSpeed(mids) *
                    KaleidoPulseShaderMath.spin(reduce, intensity.motionScale),
            )
            // Treble sets how densely the concentric rings repeat, because the shader uses uDetail
            // as the ring frequency against radius.
            GLES20.glUniform1f(uDetail, KaleidoPulseShaderMath.patternDetail(treble))
            GLES20.glUniform1f(uPulse, pulse)
            GLES20.glUniform1f(uBrightness, bright)
            // Local energy-driven contrast, bass-driven centre glow and bass-driven radial breath scale.
            GLES20.glUniform1f(uContrast, KaleidoPulseShaderMath.localContrast(energy))
            GLES20.glUniform1f(uGlow, KaleidoPulseShaderMath.centreGlow(bass))
            GLES20.glUniform1f(uBreath, KaleidoPulseShaderMath.radialBreath(bass))
            GLES20.glUniform1f(uMids, mids)
            GLES20.glUniform1f(uTreble, treble)
            uploadColor(uC1, palette.accent)
            uploadColor(uC2, palette.accent2)
            uploadColor(uC3, palette.accent3)

            GLES20.glEnableVertexAttribArray(aPos)
            // The position is reset before the pointer call because glVertexAttribPointer reads
            // from the buffer's current position.
            quad.position(0)
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            // A triangle strip of four vertices draws the two triangles of the full-screen quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(aPos)
        } catch (t: Throwable) {
            // Any throw during the frame, including one from a supplier, disables further drawing
            // and reports once; the frame time below is still recorded.
            fail()
        }
        // The cost covers the supplier calls, the uniform uploads and issuing the draw, not GPU
        // execution time, since nothing waits for the GPU to finish.
        val cost = System.nanoTime() - t0
        if (lastFrameNs != 0L) TvVisualizerMetrics.recordFrame(cost)
        lastFrameNs = t0
    }

    /**
     * A failing reduce-motion lookup falls back to full motion rather than disabling the renderer.
     */
    private fun guardReduce(): Boolean = try { reduceMotionSupplier() } catch (t: Throwable) { false }

    /**
     * A failing intensity lookup falls back to NORMAL for this frame only.
     */
    private fun guardIntensity(): TvVisualizerIntensity =
        try { intensitySupplier() } catch (t: Throwable) { TvVisualizerIntensity.NORMAL }

    /**
     * Each call clears healthy, but only the first call ever invokes onError.
     */
    private fun fail() { healthy = false; if (!reported) { reported = true; onError() } }

    private fun uploadColor(location: Int, c: Color) {
        // A uniform that was not found in the linked program has location -1, and skipping it
        // avoids an upload with no target.
        if (location < 0) return
        // Components are clamped to 0..1 so the shader's colour mixing starts from displayable
        // values.
        GLES20.glUniform3f(location, c.red.coerceIn(0f, 1f), c.green.coerceIn(0f, 1f), c.blue.coerceIn(0f, 1f))
    }

    /**
     * Non-finite values map to 0 and the rest are clamped; for example, NaN gives 0, 1.4 gives 1
     * and -0.2 gives 0.
     */
    private fun clampUnit(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0f else v.coerceIn(0f, 1f)

    /**
     * Returns 0 on any compile or link failure, which onSurfaceCreated treats as fatal.
     */
    private fun buildProgram(vs: String, fs: String): Int {
        val v = compile(GLES20.GL_VERTEX_SHADER, vs)
        val f = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        // glDeleteShader ignores 0, so deleting both handles is harmless when only one of them
        // failed.
        if (v == 0 || f == 0) { GLES20.glDeleteShader(v); GLES20.glDeleteShader(f); return 0 }
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, v); GLES20.glAttachShader(p, f); GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        // Deleting after the link only flags the shaders; GL keeps them while they stay attached
        // to the program and frees them together with it.
        GLES20.glDeleteShader(v); GLES20.glDeleteShader(f)
        // A program that failed to link is deleted, so no handle is returned or left behind.
        if (status[0] != GLES20.GL_TRUE) { GLES20.glDeleteProgram(p); return 0 }
        return p
    }

    /**
     * Returns the shader handle, or 0 after deleting the shader when compilation fails; the info
     * log is not read.
     */
    private fun compile(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src); GLES20.glCompileShader(s)
        val status = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] != GLES20.GL_TRUE) { GLES20.glDeleteShader(s); return 0 }
        return s
    }

    private companion object {
        /**
         * Allocates 4 bytes per float in native byte order, as GL expects for client-side vertex
         * data, and rewinds to 0 so reads start at the first vertex; the quad's 8 floats take 32
         * bytes.
         */
        fun floatBuffer(data: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
                put(data); position(0)
            }

        /**
         * Passes the quad corners through unchanged and maps them to 0..1 coordinates, e.g.
         * (-1,-1) becomes (0,0) and (1,1) stays (1,1). The fragment shader then recentres these to
         * -0.5..0.5.
         */
        const val VERTEX_SRC = """
            attribute vec2 aPos;
            varying vec2 vUv;
            void main() {
                vUv = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """

        // Segment-mirrored radial symmetry in the 3-colour theme: large flowing mirrored curved
        // ribbons + separate secondary rings + thin treble edge detail + a radial base glow, all
        // kept distinct on a dark readable frame. Beat-reactive and contained
        // (vignette, local contrast, tonemap).
        const val FRAGMENT_SRC = """
            precision mediump float;
            varying vec2 vUv;
            uniform vec2 uRes;
            uniform float uTime, uSpin, uDetail, uPulse, uBrightness, uContrast, uGlow, uBreath, uMids, uTreble;
            uniform vec3 uC1, uC2, uC3;

            // sharp band with soft edges around a target value.
            float band(float x, float centre, float halfWidth) {
                return smoothstep(halfWidth, 0.0, abs(x - centre));
            }

            void main() {
                vec2 p = vUv - 0.5;
                p.x *= uRes.x / max(uRes.y, 1.0);
                float t = mod(uTime, 628.31853);

                float rad = length(p) / uBreath;                 // bass breathes the whole structure
                float ang = atan(p.y, p.x) + t * uSpin;

                // FOLD (=6) wedge mirror -> a normalized 0..1 coordinate across the mirrored wedge.
                float seg = 6.2831853 / 6.0;
                ang = mod(ang, seg);
                float wedge = abs(ang - seg * 0.5) / (seg * 0.5);  // 0 at a mirror seam, 1 at the centre of the wedge

                float ct = uContrast;
                vec3 col = vec3(0.0);

                // 1) soft radial base glow (station-tinted centre bloom).
                float glow = exp(-rad * rad * 7.0);
                col += mix(uC1, uC3, 0.5) * uGlow * (glow + 0.10 * exp(-rad * 1.6));

                // 2) three mirrored flowing ribbons: curved bands of `wedge` that snake with radius.
                float flow = 0.9 * sin(rad * 5.0 - t * 1.1) + 0.4 * sin(rad * 11.0 + t * 0.7 + uMids * 4.0);
                float r0 = band(wedge, 0.22 + 0.10 * flow, 0.10);
                float r1 = band(wedge, 0.55 + 0.12 * flow, 0.095);
                float r2 = band(wedge, 0.85 + 0.08 * flow, 0.085);
                col += uC1 * pow(r0, ct) * 0.80;
                col += uC2 * pow(r1, ct) * 0.72;
                col += uC3 * pow(r2, ct) * 0.62;

                // 3) concentric secondary rings (sharp, not a soft sine).
                float rings = pow(0.5 + 0.5 * sin(rad * uDetail - t * 1.2), 3.0);
                col += mix(uC2, uC1, wedge) * rings * 0.32;

                // 4) thin high-frequency treble edge detail along the ribbons.
                float edge = pow(0.5 + 0.5 * sin(wedge * 26.0 + rad * 30.0 - t * 3.0), 6.0);
                col += uC3 * edge * (0.10 + 0.30 * uTreble);

                // 5) restrained outward beat pulse travelling through the geometry.
                float pw = pow(0.5 + 0.5 * sin(rad * 8.0 - t * 3.0), 4.0);
                col += uC1 * uPulse * pw * smoothstep(1.15, 0.05, rad);

                // dark, gently vignetted frame; the structures above are what light it.
                col *= (0.55 + 0.45 * smoothstep(0.02, 0.30, rad));   // hollow-ish centre for depth
                col *= (1.0 - 0.28 * smoothstep(1.0, 1.7, rad));
                col *= uBrightness;

                col = min(col, vec3(4.0));
                col = col / (vec3(1.0) + col);
                col = clamp(col, 0.0, 1.0);
                gl_FragColor = vec4(col, 1.0);
            }
        """
    }
}
