/*
 * Draws an audio-reactive stylized sun on a GLSurfaceView. onSurfaceCreated compiles and links the
 * two embedded shaders, caches the attribute and uniform locations, and marks the renderer
 * healthy. onSurfaceChanged records the viewport size. onDrawFrame reads the current audio frame,
 * palette, reduce-motion flag and intensity, maps the clamped bands through SolarFlareShaderMath
 * into uniforms, and draws one full-screen quad. A failed build or any throw while drawing goes
 * through fail, which disables drawing so later frames only clear to black and calls onError at
 * most once per instance.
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
 * Small GLSL ES 1.0 "Solar Flare" stylized sun (fake-sphere granulation + layered
 * corona + curved flare filaments), audio-reactive via `frameSupplier`.
 * The shader is compiled at runtime; a failure is reported once to [onError].
 */
internal class SolarGlRenderer(
    private val frameSupplier: () -> AudioReactiveFrame,
    private val paletteSupplier: () -> StationTheme,
    private val reduceMotionSupplier: () -> Boolean,
    private val intensitySupplier: () -> TvVisualizerIntensity,
    private val onError: () -> Unit,
) : GLSurfaceView.Renderer {
    /**
     * Four clip-space corners in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), so drawing 4 vertices covers the whole viewport with two triangles.
     */
    private val quad: FloatBuffer = floatBuffer(floatArrayOf(
        -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    /**
     * Handle of the linked program. 0 means none was built, and onDrawFrame checks this alongside
     * healthy.
     */
    private var program = 0
    /**
     * Marked volatile so a write made by release on another thread is seen by the next
     * onDrawFrame.
     */
    @Volatile
    private var healthy = false
    /**
     * Latch that limits onError to a single call. It is never reset, so a later surface that also
     * fails to build stays silent.
     */
    @Volatile
    private var reported = false

    /**
     * Attribute and uniform locations stay -1 until onSurfaceCreated looks them up. A uniform the
     * shader compiler drops keeps -1; glUniform* ignores that location, and the color helpers skip
     * it explicitly.
     */
    private var aPos = -1
    private var uRes = -1
    private var uTime = -1
    private var uSpin = -1
    private var uCore = -1
    private var uTurb = -1
    private var uFlow = -1
    private var uCorona = -1
    private var uGranule = -1
    private var uDetail = -1
    private var uRich = -1
    private var uFlare = -1
    private var uBrightness = -1
    private var uC1 = -1
    private var uC2 = -1
    private var uC3 = -1
    private var uHot = -1

    /**
     * Zero point of the shader clock. It is reset on each surface creation, so animation time
     * restarts from zero with a new GL context.
     */
    private var startMs = SystemClock.elapsedRealtime()
    /**
     * Start timestamp of the previous frame that reached the draw path. The value is used only as
     * a flag, and 0 means no such frame yet.
     */
    private var lastFrameNs = 0L
    /**
     * Surface size floored at 1, so the width/height aspect ratio fed to the shader never divides
     * by zero.
     */
    private var width = 1
    private var height = 1

    /**
     * Only disables drawing and does not delete the GL program. Frames keep clearing to black
     * until onSurfaceCreated succeeds again.
     */
    fun release() {
        healthy = false
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Cleared first so that a failed rebuild leaves the renderer disabled, even if an earlier
        // surface had succeeded.
        healthy = false
        // Returns 0 on any compile or link failure, with both shaders already deleted.
        program = buildProgram(VERTEX_SRC, FRAGMENT_SRC)
        if (program == 0) {
            fail()
            return
        }
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        uRes = GLES20.glGetUniformLocation(program, "uRes")
        uTime = GLES20.glGetUniformLocation(program, "uTime")
        uSpin = GLES20.glGetUniformLocation(program, "uSpin")
        uCore = GLES20.glGetUniformLocation(program, "uCore")
        uTurb = GLES20.glGetUniformLocation(program, "uTurb")
        uFlow = GLES20.glGetUniformLocation(program, "uFlow")
        uCorona = GLES20.glGetUniformLocation(program, "uCorona")
        uGranule = GLES20.glGetUniformLocation(program, "uGranule")
        uDetail = GLES20.glGetUniformLocation(program, "uDetail")
        uRich = GLES20.glGetUniformLocation(program, "uRich")
        uFlare = GLES20.glGetUniformLocation(program, "uFlare")
        uBrightness = GLES20.glGetUniformLocation(program, "uBrightness")
        uC1 = GLES20.glGetUniformLocation(program, "uC1")
        uC2 = GLES20.glGetUniformLocation(program, "uC2")
        uC3 = GLES20.glGetUniformLocation(program, "uC3")
        uHot = GLES20.glGetUniformLocation(program, "uHot")

        // The opaque black clear is also the whole output while the renderer is unhealthy.
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        startMs = SystemClock.elapsedRealtime()
        healthy = true
    }

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        // A 0×0 surface would otherwise give a zero height, which is used as the aspect-ratio
        // divisor.
        width = w.coerceAtLeast(1)
        height = h.coerceAtLeast(1)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        // Frames skipped here are neither timed nor recorded in the metrics.
        if (!healthy || program == 0) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            return
        }
        // Timing starts before the suppliers are read, so the recorded cost includes their work as
        // well as the GL calls.
        val t0 = System.nanoTime()
        try {
            val f = frameSupplier()
            val palette = paletteSupplier()
            val reduceMotion = guardReduce()
            val intensity = guardIntensity()

            // For an invalid frame every band becomes 0. The sun then rests at its quiet baseline
            // and still animates with time.
            val valid = f.valid
            // Elapsed seconds since the surface was created, as a float. For example, 2500 ms
            // gives 2.5.
            val tSec = (SystemClock.elapsedRealtime() - startMs) / 1000f
            val bass = if (valid) clampUnit(f.bass) else 0f
            val mids = if (valid) clampUnit(f.mids) else 0f
            val treble = if (valid) clampUnit(f.treble) else 0f
            val energy = if (valid) clampUnit(f.energy) else 0f
            // Each band is clamped to 0..1 so the math helpers never see NaN, infinity or
            // overshoot.
            val beat = if (valid) clampUnit(f.beatPulse) else 0f

            // Scene brightness from the clamped energy, scaled by the intensity's visual gain.
            val brightness = SolarFlareShaderMath.intensityBrightness(
                SolarFlareShaderMath.sceneBrightness(energy), intensity.visualGain)
            // Bass and beat pulse drive the flare reach, scaled by the intensity's beat scale.
            val reach = SolarFlareShaderMath.intensityFlare(
                SolarFlareShaderMath.flareReach(bass, beat, reduceMotion), intensity.beatScale)
            // Spin and time are wrapped (remainder by 200π) so the uniforms stay small
            // on long sessions.
            val spinRaw = SolarFlareShaderMath.spinRate(reduceMotion, mids, intensity.motionScale) * tSec
            // Example: at a hypothetical rate of 0.8 per second, 1000 s gives a raw value of 800,
            // which wraps to 800 − 628.32 = 171.68.
            val spin = spinRaw % 628.31854f

            // The clear runs before any uniform is set, so a throw further down still leaves a
            // cleared frame.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            GLES20.glUniform2f(uRes, width.toFloat(), height.toFloat())
            // Time uses its own speed and ignores mids, which drive only spin. The two uniforms
            // advance at different rates from the same tSec.
            run {
                val raw = SolarFlareShaderMath.speed(reduceMotion, intensity.motionScale) * tSec
                GLES20.glUniform1f(uTime, raw % 628.31854f)
            }
            GLES20.glUniform1f(uSpin, spin)
            GLES20.glUniform1f(uCore, SolarFlareShaderMath.coreRadius(bass))
            GLES20.glUniform1f(uTurb, SolarFlareShaderMath.surfaceTurbulence(mids))
            GLES20.glUniform1f(uFlow, SolarFlareShaderMath.coronaFlow(mids))
            GLES20.glUniform1f(uCorona, SolarFlareShaderMath.coronaReach(bass))
            GLES20.glUniform1f(uGranule, SolarFlareShaderMath.granulation(treble))
            GLES20.glUniform1f(uDetail, SolarFlareShaderMath.fineDetail(treble))
            GLES20.glUniform1f(uRich, SolarFlareShaderMath.coronaRichness(energy))
            GLES20.glUniform1f(uFlare, reach)
            GLES20.glUniform1f(uBrightness, brightness)

            // Palette: accent / accent2 for the body, accent3 for corona and flares,
            // plus a lightened accent for the hottest highlights.
            uploadColor(uC1, palette.accent)
            // Each color upload checks its location and returns early when the uniform is absent.
            uploadColor(uC2, palette.accent2)
            uploadColor(uC3, palette.accent3)
            uploadHot(uHot, palette.accent)

            // The attribute is read from client memory in the quad buffer, not from a GL buffer
            // object.
            GLES20.glEnableVertexAttribArray(aPos)
            // glVertexAttribPointer reads from the buffer's current position. Rewinding to 0 makes
            // each draw start at the first corner.
            quad.position(0)
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Disabled again after the draw so the enabled attribute state does not carry into
            // later GL calls.
            GLES20.glDisableVertexAttribArray(aPos)
        } catch (_: Throwable) {
            // Any throw, including one from frameSupplier or paletteSupplier (which are not
            // guarded), disables the renderer until the next surface creation and reports once.
            fail()
        }
        // The cost is measured even when the frame threw.
        val cost = System.nanoTime() - t0
        if (lastFrameNs != 0L) {
            // Recording is skipped for the first drawn frame, because lastFrameNs is still 0 at
            // that point.
            TvVisualizerMetrics.recordFrame(cost)
        }
        lastFrameNs = t0
    }

    // Read suppliers defensively: a throw falls back to a safe default.
    private fun guardReduce(): Boolean = try {
        // A throw from this supplier falls back to full motion (false) rather than failing the
        // frame.
        reduceMotionSupplier()
    } catch (_: Throwable) {
        false
    }

    private fun guardIntensity(): TvVisualizerIntensity = try {
        // A throwing intensity supplier falls back to NORMAL.
        intensitySupplier()
    } catch (_: Throwable) {
        TvVisualizerIntensity.NORMAL
    }

    private fun fail() {
        // The program handle is left in place. Blocking draws relies on healthy alone.
        healthy = false
        if (!reported) {
            reported = true
            onError()
        }
    }

    private fun uploadColor(location: Int, c: Color) {
        // Guards against -1 when the shader compiler dropped the uniform.
        if (location < 0) return
        GLES20.glUniform3f(
            location,
            c.red.coerceIn(0f, 1f),
            c.green.coerceIn(0f, 1f),
            c.blue.coerceIn(0f, 1f),
        )
    }

    /** Uploads [c] lifted 35% toward white, used for the hottest highlights. */
    private fun uploadHot(location: Int, c: Color) {
        if (location < 0) return
        // Each channel moves 35% of its distance to 1. For example, 0.2 becomes 0.2 + 0.8 × 0.35 =
        // 0.48, 0.5 becomes 0.675, and 1.0 stays 1.0.
        val k = 0.35f
        GLES20.glUniform3f(
            location,
            (c.red + (1f - c.red) * k).coerceIn(0f, 1f),
            (c.green + (1f - c.green) * k).coerceIn(0f, 1f),
            (c.blue + (1f - c.blue) * k).coerceIn(0f, 1f),
        )
    }

    /**
     * NaN or ±infinity map to 0. Finite values are clamped, so 1.7 becomes 1 and −0.2 becomes 0.
     */
    private fun clampUnit(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0f else v.coerceIn(0f, 1f)

    private fun buildProgram(vs: String, fs: String): Int {
        val v = compile(GLES20.GL_VERTEX_SHADER, vs)
        val f = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        // Both shaders are deleted even when one handle is 0. glDeleteShader silently ignores 0,
        // so this frees whichever one compiled.
        if (v == 0 || f == 0) { GLES20.glDeleteShader(v); GLES20.glDeleteShader(f); return 0 }
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, v)
        GLES20.glAttachShader(p, f)
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        // Deleting after link only flags the shaders. The program keeps using them while they stay
        // attached.
        GLES20.glDeleteShader(v)
        GLES20.glDeleteShader(f)
        // A failed link deletes the program and returns 0, the same sentinel onSurfaceCreated
        // tests.
        if (status[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(p)
            return 0
        }
        return p
    }

    /**
     * Returns 0 on a failed compile after deleting the shader object. The info log is not read.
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
        fun floatBuffer(data: FloatArray): FloatBuffer {
            // A direct buffer in native byte order, 4 bytes per float, because GL reads it from
            // memory outside the Java heap.
            val bb = ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
            val fb = bb.asFloatBuffer()
            fb.put(data)
            // Rewound so the first read starts at the first vertex. onDrawFrame also rewinds
            // before each draw.
            fb.position(0)
            return fb
        }

        /**
         * Maps clip-space −1..1 to vUv 0..1. The fragment shader recenters vUv to −0.5..0.5 and
         * scales x by width/height, so the disc of radius uCore stays circular on any aspect
         * ratio.
         */
        const val VERTEX_SRC = """
            attribute vec2 aPos;
            varying vec2 vUv;
            void main() {
                vUv = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """

        // Stylized sun: a fake-sphere surface with drifting sine-turbulence granules
        // and limb darkening, a layered corona, six curved flare filaments, and a
        // clamped tone map over a near-black background.
        const val FRAGMENT_SRC = """
            #ifdef GL_FRAGMENT_PRECISION_HIGH
            precision highp float;
            #else
            precision mediump float;
            #endif
            varying vec2 vUv;
            uniform vec2 uRes;
            uniform float uTime, uSpin, uCore, uTurb, uFlow, uCorona, uGranule, uDetail, uRich, uFlare, uBrightness;
            uniform vec3 uC1, uC2, uC3, uHot;

            float turb(vec2 p, float t) {
                vec2 q = p + 0.35 * vec2(sin(p.y * 3.1 + t), cos(p.x * 2.7 - t * 0.8));
                float v = 0.0;
                v += 0.50 * sin(q.x * 3.0 + t * 0.6) * sin(q.y * 3.3 - t * 0.4);
                v += 0.27 * sin((q.x + q.y) * 6.2 - t * 0.7);
                v += 0.15 * sin((q.x - q.y) * 11.5 + t * 1.1);
                v += 0.08 * sin(q.x * 21.0 + q.y * 17.0 - t * 1.6);
                return clamp(v * 0.5 + 0.5, 0.0, 1.0);
            }

            float flareLobe(float a, float r, float R, float phi, float len, float wid, float curv, float sub) {
                float bend = phi + curv * (r - R) * 3.2;
                float da = a - bend;
                da = atan(sin(da), cos(da));                       // wrap to [-pi, pi]
                float ang = exp(-(da * da) / (wid * wid));
                float radial = smoothstep(R + len, R + 0.015, r) * smoothstep(R * 0.90, R * 1.04, r);
                return ang * radial * (0.5 + 0.5 * sub);
            }

            void main() {
                vec2 p = vUv - 0.5;
                p.x *= uRes.x / max(uRes.y, 1.0);
                float r = length(p);
                float a = atan(p.y, p.x);
                float R = uCore;

                // ---------- stellar body (fake sphere) ----------
                float disc = smoothstep(R, R * 0.965, r);
                vec2 sp = p / R;
                float z = sqrt(max(0.0, 1.0 - min(dot(sp, sp), 1.0)));
                float limbDark = pow(z, 0.55);

                vec2 gc = sp * (2.4 + uGranule * 0.10) + vec2(uSpin, 0.0);
                gc += 0.10 * vec2(sin(sp.y * 4.0 + uSpin), cos(sp.x * 3.6 - uSpin));
                float cells = turb(gc, uTime * 0.5);
                float cells2 = turb(gc * 2.3 + 4.0, uTime * 0.7);
                float fine = turb(sp * (uDetail * 0.5) + 9.0, uTime * 1.3);
                float surf = mix(cells, cells2, 0.45);
                surf = mix(surf, fine, 0.18 + 0.20 * uTurb);
                float contrast = 1.0 + 1.4 * uRich;
                surf = clamp(0.5 + (surf - 0.5) * contrast, 0.0, 1.0);

                vec3 bodyCol = mix(uC2, uC1, surf);
                bodyCol = mix(bodyCol, uHot, pow(surf, 3.0) * 0.6);      // hottest granules
                bodyCol *= (0.35 + 0.75 * surf);                        // dark lanes stay dark
                bodyCol *= limbDark;
                vec3 col = bodyCol * disc;

                // ---------- limb + layered corona ----------
                float outside = 1.0 - disc;
                float limbBand = smoothstep(R * 1.03, R * 0.99, r) * smoothstep(R * 0.94, R * 1.0, r);
                float limbVar = 0.55 + 0.45 * turb(vec2(a * 3.0, 1.0), uTime * 0.6);
                col += mix(uC1, uHot, 0.4) * limbBand * limbVar * (0.9 + 0.6 * uRich);

                float innerFall = exp(-max(r - R, 0.0) / (0.045 * (0.6 + uCorona)));
                float innerVar = 0.35 + 0.65 * turb(vec2(a * 4.0, r * 6.0), -uTime * 0.35 - uFlow * 3.0);
                col += mix(uC1, uC3, 0.5) * innerFall * innerVar * outside * (0.45 + 0.5 * uRich);

                float outerFall = exp(-max(r - R, 0.0) / (0.16 * (0.5 + uCorona)));
                float streak = pow(0.5 + 0.5 * sin(a * 5.0 + turb(vec2(a * 2.0, r * 3.0), uTime * 0.2) * 5.0), 3.0);
                col += uC3 * outerFall * streak * outside * (0.25 + 0.35 * uRich);

                // ---------- solar flares: 6 curved filaments, uneven activity ----------
                float sub = turb(vec2(a * 4.0, r * 22.0), uTime * 1.4);
                float g0 = smoothstep(-0.15, 0.55, sin(uTime * 0.17));
                float g1 = smoothstep(-0.15, 0.55, sin(uTime * 0.13 + 1.0));
                float g2 = smoothstep(-0.15, 0.55, sin(uTime * 0.19 + 2.0));
                float g3 = smoothstep(-0.15, 0.55, sin(uTime * 0.11 + 3.0));
                float g4 = smoothstep(-0.15, 0.55, sin(uTime * 0.23 + 4.0));
                float g5 = smoothstep(-0.15, 0.55, sin(uTime * 0.15 + 5.0));
                float fl = 0.0;
                fl += flareLobe(a, r, R, 0.35 + 0.05 * sin(uTime * 0.11), 0.55 * uFlare, 0.24, 0.9, sub) * g0;
                fl += flareLobe(a, r, R, 1.55 - 0.04 * sin(uTime * 0.09), 0.34 * uFlare, 0.15, -0.6, sub) * g1;
                fl += flareLobe(a, r, R, 2.70 + 0.06 * sin(uTime * 0.07), 0.70 * uFlare, 0.30, 0.4, sub) * g2;
                fl += flareLobe(a, r, R, 3.95 - 0.05 * sin(uTime * 0.10), 0.44 * uFlare, 0.18, -1.2, sub) * g3;
                fl += flareLobe(a, r, R, 4.85 + 0.05 * sin(uTime * 0.08), 0.60 * uFlare, 0.22, 0.7, sub) * g4;
                fl += flareLobe(a, r, R, 5.75 - 0.05 * sin(uTime * 0.12), 0.40 * uFlare, 0.16, -0.4, sub) * g5;
                fl = max(fl, 0.0);
                col += mix(uC3, uHot, 0.3) * fl * (0.5 + 0.4 * uRich);

                // ---------- near-black background, safe tone map ----------
                col *= uBrightness;
                col = min(col, vec3(4.0));
                col = col / (vec3(1.0) + col);
                col = clamp(col, 0.0, 1.0);
                gl_FragColor = vec4(col, 1.0);
            }
        """
    }
}
