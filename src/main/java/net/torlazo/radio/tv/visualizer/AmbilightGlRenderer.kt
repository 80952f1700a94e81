/*
 * Draws an audio-reactive glow around the screen edges on a GLSurfaceView, using one full-screen
 * quad whose fragment shader works out the colour of each pixel. onSurfaceCreated compiles and
 * links the shader program and caches its attribute and uniform locations, and onSurfaceChanged
 * records the viewport size. Each onDrawFrame then reads the suppliers, damps the audio bands,
 * runs the beat-pulse state machine, advances the anchor field and uploads the results as uniforms
 * before drawing. The damped values, beat state and clocks persist between frames, and the healthy
 * flag gates drawing, so a failed renderer only clears to black and reports once through onError.
 */
package net.torlazo.radio.tv.visualizer

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.SystemClock
import net.torlazo.radio.visualizer.AudioReactiveFrame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * GPU-accelerated Ambilight perimeter field. Draws a full-screen quad with a fragment
 * shader that computes the glow directly from pixel position, driven by the shared
 * [AmbilightColor] signal model.
 *
 * ## Beat semantics
 * In beat mode (mode 1) a per-edge band glow and a travelling pulse ride on top of the
 * energy glow. The pulse restarts only on a rising edge of the audio beat pulse
 * ([AudioReactiveFrame.beatPulse]); with no valid audio it contributes 0, and reduce-motion
 * disables it. There is no beat timer. In the other modes only the baseline glow is drawn.
 *
 * The envelope math lives in [AmbilightMath]; the shader only renders the bounded uniforms.
 */
internal class AmbilightGlRenderer(
    private val modeSupplier: () -> Int,
    private val frameSupplier: () -> AudioReactiveFrame,
    private val reduceMotionSupplier: () -> Boolean,
    /**
     * Accessibility / preference intensity: scales the audio signals (visual gain) and
     * the motion speed.
     */
    private val intensitySupplier: () -> TvVisualizerIntensity,
    /**
     * Seeds the spectral anchor field ([AmbilightSpectrumField]); 0 selects a fixed
     * default seed.
     */
    seed: Long,
    private val onError: () -> Unit,
) : GLSurfaceView.Renderer {

    /**
     * In the fragment shader, p is measured in screen heights, with x running from 0 to aspect and
     * y flipped so that 0 is the top. The perimeter length is P = 2(aspect+1), and t runs
     * clockwise from the top-left corner along the top, right, bottom and left edges. For 16:9
     * (aspect 1.778), P = 5.556 and the top-right corner sits at t = 0.32. Each pixel blends the
     * four edge projections, weighted by exp(-22·(d-dMin)²), so only the nearest edge or edges
     * count.
     */
    private companion object {
        /**
         * Passes the clip-space corner through unchanged and maps it to vUv in 0..1; for example,
         * aPos (-1,-1) gives vUv (0,0).
         */
        const val VERTEX_SRC = """
            attribute vec2 aPos;
            varying vec2 vUv;
            void main() {
                vUv = aPos * 0.5 + 0.5;
                gl_Position = vec4(aPos, 0.0, 1.0);
            }
        """

        // Fragment shader: no texture, driven by bounded uniforms.
        const val FRAGMENT_SRC = """
            precision mediump float;
            varying vec2 vUv;
            uniform vec2 uRes;
            uniform float uTime, uMode, uReach, uWidthK, uBright, uHueGlobal, uSat;
            uniform float uBass, uMids, uTreble, uBeatAmp, uBeatTravel;
            uniform vec4 uAnchorPos, uAnchorCos, uAnchorSin, uAnchorSat, uAnchorLight;

            const float TAU = 6.2831853;
            const float EDGE_K = 22.0;

            vec3 hsl2rgb(float h, float s, float l) {
                vec3 r = clamp(abs(mod(h * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);
                return l + s * (r - 0.5) * (1.0 - abs(2.0 * l - 1.0));
            }

            // 4-anchor field sample at perimeter coord t -> weighted hue unit-vector, sat, light.
            void fieldAt(float t, out vec2 hv, out float sat, out float light) {
                hv = vec2(0.0);
                float ss = 0.0, ls = 0.0, ws = 0.0, d, x, w;
                d = abs(t - uAnchorPos.x); d = min(d, 1.0 - d); x = clamp(d / 0.34, 0.0, 1.0); w = 1.0 - x * x * (3.0 - 2.0 * x);
                hv += w * vec2(uAnchorCos.x, uAnchorSin.x); ss += w * uAnchorSat.x; ls += w * uAnchorLight.x; ws += w;
                d = abs(t - uAnchorPos.y); d = min(d, 1.0 - d); x = clamp(d / 0.34, 0.0, 1.0); w = 1.0 - x * x * (3.0 - 2.0 * x);
                hv += w * vec2(uAnchorCos.y, uAnchorSin.y); ss += w * uAnchorSat.y; ls += w * uAnchorLight.y; ws += w;
                d = abs(t - uAnchorPos.z); d = min(d, 1.0 - d); x = clamp(d / 0.34, 0.0, 1.0); w = 1.0 - x * x * (3.0 - 2.0 * x);
                hv += w * vec2(uAnchorCos.z, uAnchorSin.z); ss += w * uAnchorSat.z; ls += w * uAnchorLight.z; ws += w;
                d = abs(t - uAnchorPos.w); d = min(d, 1.0 - d); x = clamp(d / 0.34, 0.0, 1.0); w = 1.0 - x * x * (3.0 - 2.0 * x);
                hv += w * vec2(uAnchorCos.w, uAnchorSin.w); ss += w * uAnchorSat.w; ls += w * uAnchorLight.w; ws += w;
                ws = max(ws, 1e-4);
                hv /= ws; sat = ss / ws; light = ls / ws;
            }

            float beatEnv(float t, float originT, float travel) {
                float fd = abs(t - originT);
                fd = min(fd, 1.0 - fd);
                float z = (travel - fd) / 0.16;
                return exp(-z * z);
            }

            void main() {
                float aspect = uRes.x / max(uRes.y, 1.0);
                vec2 p = vec2(vUv.x * aspect, 1.0 - vUv.y);
                float P = 2.0 * (aspect + 1.0);

                // aspect-corrected edge distances (same physical unit) + single nearest distance
                float dTop = p.y, dBot = 1.0 - p.y, dLeft = p.x, dRight = aspect - p.x;
                float dMin = min(min(dTop, dBot), min(dLeft, dRight));

                // physical-length perimeter coordinate, projected per edge (no branch)
                float tTop   = p.x / P;
                float tRight = (aspect + p.y) / P;
                float tBot   = (2.0 * aspect + 1.0 - p.x) / P;
                float tLeft  = (2.0 * aspect + 2.0 - p.y) / P;

                // smooth NORMALISED nearest-edge weights (opposite edges -> ~0)
                float wT = exp(-EDGE_K * (dTop   - dMin) * (dTop   - dMin));
                float wR = exp(-EDGE_K * (dRight - dMin) * (dRight - dMin));
                float wB = exp(-EDGE_K * (dBot   - dMin) * (dBot   - dMin));
                float wL = exp(-EDGE_K * (dLeft  - dMin) * (dLeft  - dMin));
                float wsum = max(wT + wR + wB + wL, 1e-6);
                wT /= wsum; wR /= wsum; wB /= wsum; wL /= wsum;

                float isBeat = step(0.5, uMode);

                // --- colour: blend the four edge field samples (circular-mean hue, convex s/l) ---
                vec2 hvT, hvR, hvB, hvL; float sT, sR, sB, sL, lT, lR, lB, lL;
                fieldAt(tTop, hvT, sT, lT);
                fieldAt(tRight, hvR, sR, lR);
                fieldAt(tBot, hvB, sB, lB);
                fieldAt(tLeft, hvL, sL, lL);
                vec2 hv = wT * hvT + wR * hvR + wB * hvB + wL * hvL;
                float sat = clamp((wT * sT + wR * sR + wB * sB + wL * sL) * uSat, 0.35, 0.95);
                float light = clamp(wT * lT + wR * lR + wB * lB + wL * lL, 0.18, 0.64);
                float hue = fract(atan(hv.y, hv.x) / TAU + 1.0);

                // --- Beat band geometry via the SAME normalised weights (bounded, corner-safe) ---
                float bandBright = isBeat * (wB * uBass * 0.30 + (wL + wR) * uMids * 0.24 + wT * uTreble * 0.16);
                float bandReach  = isBeat * (wB * uBass * 0.06 + (wL + wR) * uMids * 0.05 + wT * uTreble * 0.035);

                // --- Beat travelling pulse: blend per-edge envelopes (seam-free, physical speed) ---
                float originT = (1.5 * aspect + 1.0) / P;
                float env = wT * beatEnv(tTop, originT, uBeatTravel)
                          + wR * beatEnv(tRight, originT, uBeatTravel)
                          + wB * beatEnv(tBot, originT, uBeatTravel)
                          + wL * beatEnv(tLeft, originT, uBeatTravel);
                float pulse = env * uBeatAmp * isBeat;

                float reach = clamp(uReach + bandReach + pulse * 0.05, 0.05, 0.40);
                float bright = clamp(uBright + bandBright + pulse * 0.28, 0.0, 1.2);
                sat = clamp(sat + pulse * 0.22, 0.35, 0.98);
                float hueLocal = uHueGlobal + pulse * (26.0 / 360.0)
                    + 0.03 * sin(uTime * 0.7 + (p.x + p.y) * 5.0) * uTreble;
                hue = fract(hue + hueLocal + 1.0);

                // --- glow from the SINGLE physical nearest-edge distance; broad late safety fade ---
                float x = dMin / max(reach, 0.02);
                float glow = exp(-uWidthK * x * x);
                glow *= 1.0 - smoothstep(0.40, 0.50, dMin);
                glow *= bright;

                vec3 col = hsl2rgb(hue, sat, light) * glow;
                col = clamp(col, 0.0, 0.92);
                gl_FragColor = vec4(col, 1.0);
            }
        """

        /**
         * GL reads vertex data from native memory, so the buffer is direct, in native byte order
         * and 4 bytes per float; position is reset to 0 so reads start at the first vertex.
         */
        fun floatBuffer(data: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply { put(data); position(0) }
    }

    // Smoothed (damped, bounded) uniform values.
    private var bass = 0f
    private var mids = 0f
    private var treble = 0f
    /**
     * Energy is never uploaded directly; it feeds reach, width, brightness and the saturation
     * scale.
     */
    private var energy = 0f
    private var beatAmp = 0f // decaying visual amplitude envelope (scales the glow)
    private var beatTravel = 1f // travelling-pulse front position; >=1 = idle
    private var beatArmed = 1f // rising-edge gate so one beat fires one pulse

    /**
     * Program 0 means no program; locations stay -1 until onSurfaceCreated, and GLES silently
     * ignores glUniform calls made with location -1.
     */
    private var program = 0
    private var aPos = -1
    private var uRes = -1
    private var uTime = -1
    private var uMode = -1
    private var uReach = -1
    private var uWidthK = -1
    private var uBright = -1
    private var uHueGlobal = -1
    private var uSat = -1
    private var uBass = -1
    private var uMids = -1
    private var uTreble = -1
    private var uBeatAmp = -1
    private var uBeatTravel = -1
    private var uAnchorPos = -1
    private var uAnchorCos = -1
    private var uAnchorSin = -1
    private var uAnchorSat = -1
    private var uAnchorLight = -1

    /**
     * The four clip-space corners in strip order form two triangles that cover the whole viewport.
     */
    private var quad: FloatBuffer = floatBuffer(
        floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f), // triangle strip
    )

    private val field = AmbilightSpectrumField(if (seed != 0L) seed else 103889372122127L)
    /**
     * Output buffer reused every frame; bandShares fills it, then spectralDominance and
     * spectralHueShift read it.
     */
    private val shares = FloatArray(3)

    /**
     * The time uniform is measured from startMs, which onSurfaceCreated resets, so animation time
     * restarts with each new surface.
     */
    private var startMs = SystemClock.elapsedRealtime()
    private var lastMs = startMs
    private var width = 1
    private var height = 1
    @Volatile
    private var healthy = false
    /**
     * Never reset, not even by onSurfaceCreated, so onError fires at most once per renderer
     * instance.
     */
    @Volatile private var reported = false

    /**
     * Only disarms drawing, so later frames just clear; a subsequent onSurfaceCreated sets healthy
     * back to true.
     */
    fun release() {
        healthy = false
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // Cleared first so any frame drawn during setup, or after a failed build, only clears the
        // screen.
        healthy = false
        program = buildProgram(VERTEX_SRC, FRAGMENT_SRC)
        if (program == 0) { fail(); return }
        aPos = GLES20.glGetAttribLocation(program, "aPos")
        uRes = loc("uRes"); uTime = loc("uTime"); uMode = loc("uMode")
        uReach = loc("uReach"); uWidthK = loc("uWidthK"); uBright = loc("uBright")
        uHueGlobal = loc("uHueGlobal"); uSat = loc("uSat")
        uBass = loc("uBass"); uMids = loc("uMids"); uTreble = loc("uTreble")
        uBeatAmp = loc("uBeatAmp"); uBeatTravel = loc("uBeatTravel")
        uAnchorPos = loc("uAnchorPos"); uAnchorCos = loc("uAnchorCos"); uAnchorSin = loc("uAnchorSin")
        uAnchorSat = loc("uAnchorSat"); uAnchorLight = loc("uAnchorLight")
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        // Restarting both clocks keeps the first frame's dt small and starts the time uniform at
        // 0.
        lastMs = SystemClock.elapsedRealtime()
        startMs = lastMs
        healthy = true
    }

    private fun loc(name: String): Int = GLES20.glGetUniformLocation(program, name)

    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        // Clamped to at least 1 so the uRes uniform never carries a zero size.
        width = w.coerceAtLeast(1)
        height = h.coerceAtLeast(1)
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        if (!healthy || program == 0) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            return
        }
        // Robust frame body: any throwable (bad data, GL error, lifecycle race) disarms
        // the renderer so later frames only clear, and reports once.
        val tNs = System.nanoTime()
        try {
            val nowMs = SystemClock.elapsedRealtime()
            // A gap of 0 becomes 1 ms and a 500 ms stall becomes 64 ms, so a hitch cannot make the
            // smoothing jump.
            val dt = ((nowMs - lastMs).coerceIn(1, 64)) / 1000f
            lastMs = nowMs
            val f = frameSupplier()
            val reduce = guardReduce()
            val intensity = guardIntensity()
            val mode = guardMode()
            // Only mode 1 counts as beat mode; every other value, including the fallback 0, draws
            // the baseline glow, and the shader tests the mode with step(0.5, uMode).
            val isBeat = mode == 1

            // Signal model: shared input guard + asymmetric damping. Intensity gain is
            // applied to the clamped signals here so everything downstream scales with it.
            val valid = f.valid
            // Each band is clamped to 0..1 before the gain is applied, and an invalid frame feeds
            // 0, so the bands release towards silence instead of freezing.
            val g = TvVisualizerIntensity.clampScale(intensity.visualGain)
            bass = AmbilightColor.smoothAR(bass, clamp01(if (valid) f.bass else 0f) * g, 110f, 400f, dt)
            mids = AmbilightColor.smoothAR(mids, clamp01(if (valid) f.mids else 0f) * g, 90f, 300f, dt)
            treble = AmbilightColor.smoothAR(treble, clamp01(if (valid) f.treble else 0f) * g, 65f, 220f, dt)
            energy = AmbilightColor.smoothAR(energy, clamp01(if (valid) f.energy else 0f) * g, 160f, 600f, dt)

            // Beat pulse driver: restart the travelling pulse only on a rising edge of the
            // beat pulse, with hysteresis so one beat fires one pulse; a sustained beatPulse
            // must drop below the re-arm level before it can fire again.
            val rawBeat = clamp01(if (valid) f.beatPulse else 0f)
            // Hysteresis example: a pulse of 0.5 fires and disarms, a hold at 0.3 neither fires
            // nor re-arms, a drop to 0.1 re-arms, and the next 0.5 fires again.
            if (rawBeat < 0.2f) beatArmed = 1f // got back to quiet -> re-arm
            // Firing sets beatTravel to 0, which launches the travelling front from the start of
            // its path.
            if (rawBeat > 0.45f && beatArmed > 0.5f) { beatArmed = 0f; beatTravel = 0f }
            // Fast attack towards a rising beat, slower release.
            beatAmp = if (rawBeat > beatAmp) AmbilightMath.smooth(beatAmp, rawBeat, 22f, dt)
                else AmbilightColor.smoothBand(beatAmp, 0f, 480f, dt)
            // The front advances only while below 1, and the cap at 1 parks it in the idle state
            // until the next rising edge.
            if (beatTravel < 1f) beatTravel = (beatTravel +
                AmbilightMath.travelSpeed() * dt * AmbilightMath.motion(reduce, intensity.motionScale)).coerceAtMost(1f)

            // beatAmp keeps tracking in every mode, but the shader receives 0 outside beat mode or
            // under reduce-motion, so the pulse term in the shader becomes 0.
            val beatAmpEff = if (isBeat && !reduce) beatAmp else 0f

            // Field signals: spectral shares drive the global hue bias and saturation; the
            // anchor field is driven by the smoothed bands.
            AmbilightColor.bandShares(bass, mids, treble, shares)
            // This must follow bandShares, because it reads the shares just written for this
            // frame.
            val dominance = AmbilightColor.spectralDominance(shares)
            // This must run before the anchor uniforms below, because they read field.posT, hue,
            // sat and light as updated here.
            field.update(
                dt,
                bass,
                // Mids drive the field weakly in beat mode, broadly otherwise.
                if (isBeat) mids * 0.25f + 0.1f else mids * 0.9f + 0.55f,
                treble,
                reduce,
            )

            // --- motion / visual envelope (shared, bounded) ---
            val reach = AmbilightMath.softReach(energy, bass, beatAmpEff, reduce)
            val widthPx = AmbilightMath.gradientWidth(energy, bass)
            val bright = AmbilightMath.dynamicStrength(energy, bass, beatAmpEff, reduce)
            // Spectrum → global hue bias, slightly weaker in beat mode.
            val hueGlobal = AmbilightColor.spectralHueShift(shares) * (if (isBeat) 0.25f else 0.3f) / 360f
            // Perceptual, bounded saturation of the shared field.
            val satScale = (0.9f + AmbilightMath.energyCurve(energy) * 0.34f + 0.1f * dominance).coerceIn(0.8f, 1.3f)
            val widthK = AmbilightMath.falloffK(widthPx)
            // The modulo keeps the uploaded time below 200π (628.32) however long the renderer
            // runs; time also scales with the motion factor.
            val time = (((nowMs - startMs) / 1000f) * AmbilightMath.motion(reduce, intensity.motionScale)) % 628.31854f

            // The quad covers every pixel and writes alpha 1, and the clear still comes first each
            // frame.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glUseProgram(program)
            GLES20.glUniform2f(uRes, width.toFloat(), height.toFloat())
            GLES20.glUniform1f(uTime, time)
            GLES20.glUniform1f(uMode, if (isBeat) 1f else 0f)
            GLES20.glUniform1f(uReach, reach)
            GLES20.glUniform1f(uWidthK, widthK)
            GLES20.glUniform1f(uBright, bright)
            GLES20.glUniform1f(uHueGlobal, hueGlobal)
            GLES20.glUniform1f(uSat, satScale)
            // The raw bands also reach the shader: in beat mode bass brightens the bottom edge,
            // mids the sides and treble the top, and treble also adds a small time-varying hue
            // shimmer.
            GLES20.glUniform1f(uBass, bass); GLES20.glUniform1f(uMids, mids); GLES20.glUniform1f(uTreble, treble)
            GLES20.glUniform1f(uBeatAmp, beatAmpEff)
            // The shader places a Gaussian front, width 0.16, at perimeter distance travel from
            // the middle of the bottom edge in both directions. At travel = 1 the distance is at
            // most 0.5, so z ≥ 3.1 and the envelope is about 6e-5, effectively invisible.
            GLES20.glUniform1f(uBeatTravel, beatTravel)
            // Hand the per-anchor field straight to the shader; this stage only renders it.
            val d2r = (Math.PI / 180.0).toFloat()
            // Anchor positions are perimeter coordinates. fieldAt weights each anchor by a
            // smoothstep that reaches 0 at a wrapped distance of 0.34; for example, d = 0.17 gives
            // x = 0.5 and a weight of 0.5.
            GLES20.glUniform4f(uAnchorPos, field.posT[0], field.posT[1], field.posT[2], field.posT[3])
            // Hue is sent as a unit vector so the shader averages directions: anchors at 350° and
            // 10° with equal weight blend to 0°, not 180°.
            GLES20.glUniform4f(uAnchorCos, Math.cos((field.hue[0] * d2r).toDouble()).toFloat(),
                Math.cos((field.hue[1] * d2r).toDouble()).toFloat(),
                Math.cos((field.hue[2] * d2r).toDouble()).toFloat(),
                Math.cos((field.hue[3] * d2r).toDouble()).toFloat())
            GLES20.glUniform4f(uAnchorSin, Math.sin((field.hue[0] * d2r).toDouble()).toFloat(),
                Math.sin((field.hue[1] * d2r).toDouble()).toFloat(),
                Math.sin((field.hue[2] * d2r).toDouble()).toFloat(),
                Math.sin((field.hue[3] * d2r).toDouble()).toFloat())
            GLES20.glUniform4f(uAnchorSat, field.sat[0], field.sat[1], field.sat[2], field.sat[3])
            GLES20.glUniform4f(uAnchorLight, field.light[0], field.light[1], field.light[2], field.light[3])
            GLES20.glEnableVertexAttribArray(aPos)
            // Reset before every draw so the attribute pointer always reads from the first vertex.
            quad.position(0)
            GLES20.glVertexAttribPointer(aPos, 2, GLES20.GL_FLOAT, false, 0, quad)
            // Four vertices as a triangle strip draw the two triangles of the full-screen quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(aPos)
        } catch (t: Throwable) {
            // Any throwable disarms drawing and reports once; frame timing below is still
            // recorded.
            fail()
        }
        val costNs = System.nanoTime() - tNs
        // Skip the very first call (lastFrameNs still 0).
        if (lastFrameNs != 0L) TvVisualizerMetrics.recordFrame(costNs)
        // lastFrameNs holds the previous frame's start time, read by the zero check above.
        lastFrameNs = tNs
    }

    private var lastFrameNs = 0L

    /**
     * If the supplier throws, the value falls back to motion enabled.
     */
    private fun guardReduce(): Boolean = try { reduceMotionSupplier() } catch (t: Throwable) { false }

    /**
     * If the supplier throws, the value falls back to mode 0, the non-beat baseline.
     */
    private fun guardMode(): Int = try { modeSupplier() } catch (t: Throwable) { 0 }

    /**
     * If the supplier throws, the value falls back to NORMAL intensity.
     */
    private fun guardIntensity(): TvVisualizerIntensity =
        try {
            intensitySupplier()
        } catch (t: Throwable) {
            TvVisualizerIntensity.NORMAL
        }

    /**
     * Clears healthy so every later onDrawFrame only clears, and calls onError on the first
     * failure only.
     */
    private fun fail() {
        healthy = false
        if (!reported) { reported = true; onError() }
    }

    /**
     * NaN and both infinities map to 0 rather than to a bound, so +Infinity yields 0, not 1.
     */
    private fun clamp01(v: Float): Float =
        if (v.isNaN() || v.isInfinite()) 0f else v.coerceIn(0f, 1f)

    /**
     * Returns a linked program handle, or 0 when compiling or linking fails.
     */
    private fun buildProgram(vs: String, fs: String): Int {
        val v = compile(GLES20.GL_VERTEX_SHADER, vs)
        val f = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        // If either shader failed, both are deleted (GL ignores deleting 0) and 0 is returned.
        if (v == 0 || f == 0) { GLES20.glDeleteShader(v); GLES20.glDeleteShader(f); return 0 }
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, v); GLES20.glAttachShader(p, f)
        GLES20.glLinkProgram(p)
        val status = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0)
        // Deleting after linking only flags the shaders; GL frees them once the program is
        // deleted.
        GLES20.glDeleteShader(v); GLES20.glDeleteShader(f)
        // A failed link deletes the program, so the caller gets 0 and owns nothing.
        return if (status[0] == GLES20.GL_TRUE) p else { GLES20.glDeleteProgram(p); 0 }
    }

    /**
     * Returns the shader handle, or 0 after deleting it if compilation failed.
     */
    private fun compile(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val status = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, status, 0)
        return if (status[0] == GLES20.GL_TRUE) s else { GLES20.glDeleteShader(s); 0 }
    }
}
