/*
 * Draws an audio-reactive tunnel with OpenGL ES 2.0 by running one fragment shader over a
 * full-screen quad. onSurfaceCreated compiles and links the program, caches the attribute and
 * uniform locations, and only then sets healthy. onSurfaceChanged stores the viewport size. Each
 * onDrawFrame pulls a fresh audio frame, palette, reduce-motion flag and intensity from the
 * suppliers, clamps them, turns them into uniforms through BassTunnelShaderMath and draws the
 * quad. Any thrown error routes to fail(), which stops drawing until the surface is created again.
 * The volatile flags make a write from another thread, such as release(), visible to the GL
 * thread.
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
 * OpenGL ES 2.0 renderer for the Bass Tunnel visualizer.
 *
 * The tunnel is drawn entirely in the fragment shader over a full-screen quad; the station's
 * accent colours are passed as uniforms and mixed. All per-frame values are pre-clamped here.
 * Any GL/shader failure flips [healthy] off and reports once through [onError].
 */
internal class BassTunnelGlRenderer(
    private val frameSupplier: () -> AudioReactiveFrame,
    private val paletteSupplier: () -> StationTheme,
    private val reduceMotionSupplier: () -> Boolean,
    private val intensitySupplier: () -> TvVisualizerIntensity,
    private val onError: () -> Unit,
) : GLSurfaceView.Renderer {

    /** Cleared on any GL failure or on release; onDrawFrame renders a blank frame when false. */
    @Volatile
    private var healthy = false

    /**
     * Set once and never reset, not even by onSurfaceCreated, so onError fires at most once per
     * renderer instance even if a recreated surface fails again.
     */
    @Volatile
    private var reported = false

    /**
     * Zero means no usable program; onDrawFrame checks it together with healthy.
     */
    private var program = 0
    /**
     * Clip-space corners in triangle-strip order (-1,-1), (1,-1), (-1,1), (1,1), which form two
     * triangles covering the whole viewport.
     */
    private var quad = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))

    /**
     * Locations stay -1 until onSurfaceCreated fills them; GL also returns -1 for a name the
     * linker dropped, and glUniform calls on -1 are ignored.
     */
    private var aPos = -1
    private var uRes = -1
    private var uTime = -1
    private var uBass = -1
    private var uMids = -1
    private var uTreble = -1
    private var uSpeed = -1
    private var uRot = -1
    private var uTwist = -1
    private var uEdge = -1
    private var uBrightness = -1
    private var uBeat = -1
    private var uWall = -1
    private var uWobble = -1
    private var uC1 = -1
    private var uC2 = -1
    private var uC3 = -1

    /**
     * Reset in onSurfaceCreated so shader time starts near zero for each new GL context.
     */
    private var startMs = SystemClock.elapsedRealtime()
    /**
     * Kept at least 1 because the size is uploaded as uRes, and the shader divides by its y
     * component for the aspect ratio.
     */
    private var width = 1
    private var height = 1

    /** Stops rendering; subsequent frames only clear the screen. */
    fun release() {
        // Only the flag is cleared and the program is not deleted; a later onSurfaceCreated sets
        // healthy back to true.
        healthy = false
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Cleared first so that a failed build leaves the renderer on the blank-frame path.
        healthy = false
        program = buildProgram(VERTEX_SRC, FRAGMENT_SRC)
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
        uRot = GLES20.glGetUniformLocation(program, "uRot")
        uTwist = GLES20.glGetUniformLocation(program, "uTwist")
        uEdge = GLES20.glGetUniformLocation(program, "uEdge")
        uBrightness = GLES20.glGetUniformLocation(program, "uBrightness")
        uBeat = GLES20.glGetUniformLocation(program, "uBeat")
        uWall = GLES20.glGetUniformLocation(program, "uWall")
        uWobble = GLES20.glGetUniformLocation(program, "uWobble")
        uC1 = GLES20.glGetUniformLocation(program, "uC1")
        uC2 = GLES20.glGetUniformLocation(program, "uC2")
        uC3 = GLES20.glGetUniformLocation(program, "uC3")
        // Opaque black serves as the background under the quad and also as the whole frame when
        // drawing is disabled.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        startMs = SystemClock.elapsedRealtime()
        healthy = true
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        // A zero-size surface is treated as 1x1 so the viewport and the aspect ratio stay defined.
        width = w.coerceAtLeast(1)
        height = h.coerceAtLeast(1)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // The screen is still cleared so the surface shows black rather than stale content.
        if (!healthy || program == 0) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); return
        }
        // Timing starts before the suppliers run, so their cost and any failed frame are included
        // in the metric.
        val t0 = System.nanoTime()
        try {
            // Frame and palette suppliers are not guarded; if either throws, the catch below
            // disables the renderer.
            val f = frameSupplier()
            val palette = paletteSupplier()
            val reduce = guardReduce()
            val intensity = guardIntensity()

            // When the frame is not valid, every band is forced to 0, but the tunnel keeps moving
            // on time alone.
            val live = f.valid
            // Seconds since the surface was created, scaled by the speed and wrapped in double
            // precision before upload, so the mediump uniform never holds a large value.
            // startMs is reset on every onSurfaceCreated.
            val speed = BassTunnelShaderMath.speed(reduce, intensity.motionScale)
            // Example: 100 s at speed 1 gives 100 * 0.05 = 5.0; at speed 1 the modulo first wraps
            // after 628.31853 / 0.05 ≈ 12566 s.
            val t = ((SystemClock.elapsedRealtime() - startMs) / 1000.0 * 0.05 * speed % 628.31853).toFloat()
            // clampUnit maps NaN or infinity to 0, so a bad analyser value can only darken a term
            // and cannot poison the shader.
            val bass = if (live) clampUnit(f.bass) else 0f
            val mids = if (live) clampUnit(f.mids) else 0f
            val treble = if (live) clampUnit(f.treble) else 0f
            val energy = if (live) clampUnit(f.energy) else 0f
            val beatRaw = if (live) clampUnit(f.beatPulse) else 0f

            // Energy first sets the scene brightness, then the intensity setting's visual gain
            // scales it.
            val brightness = BassTunnelShaderMath.intensityBrightness(
                BassTunnelShaderMath.sceneBrightness(energy),
                intensity.visualGain,
            )
            // The beat pulse is shaped by reduce-motion before the intensity setting's beat scale
            // is applied.
            val beat = BassTunnelShaderMath.intensityBeat(
                BassTunnelShaderMath.beatWave(beatRaw, reduce),
                intensity.beatScale,
            )

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            GLES20.glUniform2f(uRes, width.toFloat(), height.toFloat())
            GLES20.glUniform1f(uTime, t)
            GLES20.glUniform1f(uBass, bass)
            GLES20.glUniform1f(uMids, mids)
            GLES20.glUniform1f(uTreble, treble)
            GLES20.glUniform1f(uSpeed, speed)
            // Rotation and the wobble below share the same rotationScale factor, so reduce-motion
            // and intensity damp both together.
            GLES20.glUniform1f(
                uRot,
                BassTunnelShaderMath.rotationSpeed(mids) *
                    BassTunnelShaderMath.rotationScale(reduce, intensity.motionScale),
            )
            GLES20.glUniform1f(uTwist, BassTunnelShaderMath.twistAmount(mids))
            GLES20.glUniform1f(uEdge, BassTunnelShaderMath.edgeSharpness(treble))
            GLES20.glUniform1f(uBrightness, brightness)
            GLES20.glUniform1f(uBeat, beat)
            GLES20.glUniform1f(uWall, BassTunnelShaderMath.wallGlow(bass, energy))
            GLES20.glUniform1f(
                uWobble,
                BassTunnelShaderMath.axisWobble(mids) *
                    BassTunnelShaderMath.rotationScale(reduce, intensity.motionScale),
            )
            // The three station accents feed the corridor wall and ring tints (1 and 2) and the
            // treble edge (3).
            uploadColor(uC1, palette.accent)
            uploadColor(uC2, palette.accent2)
            uploadColor(uC3, palette.accent3)

            // No vertex buffer object is used; the client-side quad is read from its current
            // position on each draw, hence the rewind.
            GLES20.glEnableVertexAttribArray(aPos)
            quad.position(0)
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(aPos)
        } catch (t: Throwable) {
            fail()
        }
        // The cost is recorded even for a frame that failed inside the try block.
        val cost = System.nanoTime() - t0
        // Only count frames after the first (skip first-frame setup cost).
        if (lastFrameNs != 0L) TvVisualizerMetrics.recordFrame(cost)
        // The timestamp is only tested against zero, as a marker that the first frame has passed.
        lastFrameNs = t0
    }

    private var lastFrameNs = 0L

    /**
     * A throwing supplier falls back to full motion instead of failing the frame.
     */
    private fun guardReduce(): Boolean =
        try { reduceMotionSupplier() } catch (t: Throwable) { false }

    /**
     * A throwing supplier falls back to NORMAL intensity.
     */
    private fun guardIntensity(): TvVisualizerIntensity =
        try { intensitySupplier() } catch (t: Throwable) { TvVisualizerIntensity.NORMAL }

    /**
     * The flag goes down before the callback, so frames drawn after onError starts are already
     * blank.
     */
    private fun fail() {
        healthy = false
        if (!reported) {
            reported = true
            onError()
        }
    }

    /**
     * Components are clamped to 0..1 so out-of-range colour values cannot push the shader's colour
     * mix past full strength.
     */
    private fun uploadColor(location: Int, c: Color) {
        if (location < 0) return
        GLES20.glUniform3f(
            location,
            c.red.coerceIn(0f, 1f),
            c.green.coerceIn(0f, 1f),
            c.blue.coerceIn(0f, 1f),
        )
    }

    /** NaN/Infinity -> 0, then clamp to [0,1]. */
    private fun clampUnit(v: Float): Float {
        // Both NaN and infinity would survive coerceIn unchanged or wrongly, so they are zeroed
        // first.
        if (v.isNaN() || v.isInfinite()) return 0f
        return v.coerceIn(0f, 1f)
    }

    /**
     * Returns 0 on any compile or link failure. The shaders are deleted right after linking; GL
     * only marks them and frees them with the program. glDeleteShader(0) for a failed half is
     * ignored by GL.
     */
    private fun buildProgram(vs: String, fs: String): Int {
        val v = compile(GLES20.GL_VERTEX_SHADER, vs)
        val f = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        if (v == 0 || f == 0) {
            GLES20.glDeleteShader(v)
            GLES20.glDeleteShader(f)
            return 0
        }
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, v)
        GLES20.glAttachShader(p, f)
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        GLES20.glDeleteShader(v)
        GLES20.glDeleteShader(f)
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(p)
            return 0
        }
        return p
    }

    /**
     * Returns 0 when compilation fails, deleting the shader object; the info log is not read.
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

    /**
     * The fragment shader adds corridor fog, three ring harmonics, a treble edge and a beat flash,
     * caps each channel at 4 and maps it through x/(1+x). So 4 becomes 0.8 and 1 becomes 0.5, and
     * bright peaks compress instead of clipping.
     */
    private companion object {
        /**
         * Maps clip coordinates -1..1 to vUv 0..1, which the fragment shader recentres to
         * -0.5..0.5.
         */
        private const val VERTEX_SRC =
            """
            attribute vec2 aPos;
            varying vec2 vUv;
            void main() {
                vUv = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """

        // GLSL ES 1.00 at mediump precision. Rings come from an inverse-power perspective on the
        // radius; every band phase is fract()ed, the time base is wrapped before upload and the
        // flow term is wrapped with mod() so the values stay precise over long sessions.
        private const val FRAGMENT_SRC =
            """
            precision mediump float;
            varying vec2 vUv;
            uniform vec2 uRes;
            uniform float uTime, uBass, uMids, uTreble, uSpeed, uRot, uTwist, uEdge, uBrightness, uBeat, uWall, uWobble;
            uniform vec3 uC1, uC2, uC3;

            float ringBand(float travel, float k, float thick) {
                float ph = fract(travel * (1.0 + 0.5 * k) + k * 0.33);
                return smoothstep(thick, 0.0, abs(ph - 0.5));
            }

            void main() {
                vec2 p = vUv - 0.5;
                p.x *= uRes.x / max(uRes.y, 1.0);
                float t = uTime;
                p += uWobble * vec2(sin(t * 0.23), cos(t * 0.31));

                float r = length(p);
                float a = atan(p.y, p.x);

                // segmented / slightly elliptical rings (not perfect circles).
                float seg = 1.0 + 0.06 * cos(a * 5.0 + t * 0.5) + 0.04 * cos(a * 9.0 - t * 0.3);
                float rr = r * seg;

                float bassF = clamp(uBass, 0.0, 1.0);

                // Inverse-power perspective: rings span several cycles from edge to centre and the
                // near rings reach past the screen edge; DEPTH_MAX keeps the vanishing point tight.
                float depth = min(1.15 / pow(rr + 0.03, 1.35), 9.0) + 0.05 * sin(t * 0.4);
                // Forward flow wrapped small so fract(travel) stays mediump-precise over long sessions.
                float flow = mod(t * (0.55 + 1.4 * bassF), 32.0);
                float travel = depth + flow;

                float ang = a + uTwist * sin(depth * 0.6 + t * 0.6) + t * uRot;
                float facet = 0.5 + 0.5 * cos(ang * 6.0);
                float near = smoothstep(0.02, 0.85, r);          // ~0 at the vanishing point, ~1 at the edge

                // --- continuous corridor fog: a base fill + a depth ripple, station-tinted, full-screen ---
                float corridor = 0.4 + 0.6 * (0.5 + 0.5 * sin(depth * 1.1 + t * 0.7));
                vec3 wallCol = mix(uC1, uC2, 0.5 + 0.5 * sin(depth * 0.5));
                vec3 col = wallCol * uWall * corridor;

                // --- 3 overlapping ring harmonics (RING_HARMONICS); near rings thicker + brighter ---
                float thick = (0.09 + 0.10 * near) + 0.14 * (0.5 + 0.5 * bassF);
                float ringAmp = 0.40 * (0.30 + 0.70 * near) * (0.6 + 0.4 * facet);
                col += mix(uC2, uC1, 0.0) * ringBand(travel, 0.0, thick) * ringAmp;
                col += mix(uC2, uC1, 0.5) * ringBand(travel, 1.0, thick) * ringAmp;
                col += mix(uC2, uC1, 1.0) * ringBand(travel, 2.0, thick) * ringAmp;

                // --- thin bright treble edge + a subtle angular sparkle ---
                float ph0 = fract(travel);
                float edge = smoothstep(0.03 + 0.03 * uEdge, 0.0, abs(ph0 - (0.12 + 0.06 * uEdge)));
                float sparkle = 0.6 + 0.4 * cos(a * 22.0 + t * 0.8);
                col += uC3 * edge * (0.25 + 0.45 * clamp(uTreble, 0.0, 1.0)) * (0.7 + 0.3 * sparkle) * (0.4 + 0.6 * near);

                // --- vignette: only the very middle darkens for depth; the edge stays fully lit ---
                float centre = smoothstep(0.0, 0.10, r);
                float outer = 1.0 - 0.20 * smoothstep(1.15, 1.8, r);
                col *= centre * outer;

                col *= uBrightness;
                col += uC1 * uBeat * smoothstep(0.4, 0.0, abs(ph0 - 0.5));

                col = min(col, vec3(4.0));
                col = col / (vec3(1.0) + col);
                col = clamp(col, 0.0, 1.0);
                gl_FragColor = vec4(col, 1.0);
            }
        """

        /**
         * GL needs a direct, native-order buffer; 4 bytes per float gives 32 bytes for the 8-value
         * quad, and the position is rewound so reads start at the first vertex.
         */
        fun floatBuffer(data: FloatArray): FloatBuffer = ByteBuffer
            .allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().apply { put(data); position(0) }
    }
}
