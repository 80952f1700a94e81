package net.torlazo.radio.tv.visualizer

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Spectrum field made of four smoothly drifting **hue anchors** laid around
 * the screen perimeter, blended by a raised-cosine lobe in perimeter-distance.
 * Output is a function of position, heavily low-frequency, so adjacent sides
 * read as one continuous environment rather than four independent flashes.
 *
 * Pure Kotlin and deterministic (XorShift64).  Anchors carry their own target
 * state (hue/sat/light) and drift via independent timers; the perimeter-distance
 * topology supplies the cross-side coupling.
 */
internal class AmbilightSpectrumField(seed: Long = DEFAULT_SEED) {

    /**
     * Zero is replaced because an XorShift state of zero stays zero forever and would return 0 on
     * every draw.
     */
    private var rng: Long = if (seed == 0L) DEFAULT_SEED else seed

    // Four anchors, evenly spaced on the unit perimeter.
    val posT = FloatArray(ANCHORS)   // perimeter param, 0..1
    val posVel = FloatArray(ANCHORS) // tiny drift speed per anchor
    val hue = FloatArray(ANCHORS)    // degrees
    val hueTarget = FloatArray(ANCHORS)
    val hueRate = FloatArray(ANCHORS)
    val sat = FloatArray(ANCHORS)
    val satTarget = FloatArray(ANCHORS)
    val light = FloatArray(ANCHORS)
    val lightTarget = FloatArray(ANCHORS)
    val timer = FloatArray(ANCHORS)

    // Per-anchor direction of the audio hue push.  A bass level scales every
    // anchor's push, but each pushes toward its own sign, so the anchors are
    // never driven identically.
    private val biasSign = floatArrayOf(+1f, -1f, +1f, -1f)

    init {
        reset()
    }

    fun reset() {
        // Evenly spaced along the perimeter; independent slow drift velocity.
        val startHue = floatArrayOf(285f, 215f, 15f, 60f)
        for (i in 0 until ANCHORS) {
            // Starts at 0.125, 0.375, 0.625 and 0.875.
            posT[i] = (i + 0.5f) / ANCHORS
            // Gives 0.010, 0.016, 0.022 and 0.028 perimeter units per second at migration 1.
            // Because the speeds differ, the spacing changes over time.
            posVel[i] = 0.010f + i * 0.006f // distinct, tiny — independent migration
            hue[i] = startHue[i]
            hueTarget[i] = startHue[i]
            hueRate[i] = 0f
            sat[i] = 0.74f
            satTarget[i] = 0.74f
            light[i] = 0.44f
            lightTarget[i] = 0.44f
            // Offset the first timers so anchors do not retarget together.
            timer[i] = 3f + i * 1.3f
        }
    }

    private fun nextUnit(): Float {
        var x = rng
        x = x xor (x shl 13)
        x = x xor (x ushr 7)
        x = x xor (x shl 17)
        rng = x
        // Keeps 24 bits of the state and divides by 2^24, so the result lies in [0, 1) and never
        // reaches 1.
        return ((x ushr 40).toInt() and 0xFFFFFF) / 16777216f
    }

    private fun wrap01(v: Float): Float {
        if (v.isNaN() || v.isInfinite()) return 0f
        val m = v % 1f
        // Kotlin's % keeps the sign of the dividend, so -0.25 % 1 is -0.25, which this shifts to
        // 0.75.
        return if (m < 0f) m + 1f else m
    }

    /** Shortest signed-free distance around the unit perimeter, in [0, 0.5]. */
    private fun perimeterDist(a: Float, b: Float): Float {
        val d = abs(wrap01(a) - wrap01(b))
        // Takes the shorter way round the perimeter: 0.9 and 0.1 give 0.8, which becomes 0.2.
        return if (d > 0.5f) 1f - d else d
    }

    private fun lobe(d: Float): Float {
        // Weight is 1 at the anchor, 0.5 at d = 0.17, and 0 from 0.34 onward. At the start spacing
        // of 0.25, neighbouring lobes overlap.
        val x = (d / ANCHOR_WIDTH).coerceIn(0f, 1f)
        return (0.5f + 0.5f * cos(Math.PI.toFloat() * x)).coerceIn(0f, 1f)
    }

    fun chooseNewTarget(i: Int) {
        val nA = (i + ANCHORS - 1) % ANCHORS
        val nB = (i + 1) % ANCHORS
        var h = nextUnit() * 360f
        // Step away from both neighbours' hues, giving up after a few tries.
        var tries = 0
        while (tries < 10 &&
            (AmbilightColor.hueSeparationDeg(h, hue[nA]) < MIN_SEPARATION_DEG ||
                AmbilightColor.hueSeparationDeg(h, hue[nB]) < MIN_SEPARATION_DEG)
        ) {
            // Each retry moves 53 to 123 degrees forward. After 10 tries the last h is kept even
            // if it is still too close.
            h = AmbilightColor.wrapHueDeg(53f + h + nextUnit() * 70f)
            tries++
        }
        hueTarget[i] = AmbilightColor.wrapHueDeg(h)
        satTarget[i] = SAT_LO + nextUnit() * (SAT_HI - SAT_LO)
        lightTarget[i] = LIGHT_LO + nextUnit() * (LIGHT_HI - LIGHT_LO)
        val transS = TRANSITION_MIN_S + nextUnit() * (TRANSITION_MAX_S - TRANSITION_MIN_S)
        // The rate is chosen so the hue arrives in transS seconds. For example, 90° over 4 s gives
        // 22.5°/s. The floor of 0.2 s caps the rate.
        hueRate[i] = AmbilightColor.hueSeparationDeg(hueTarget[i], hue[i]) / transS.coerceAtLeast(0.2f)
        timer[i] = RETARGET_MIN_S + nextUnit() * (RETARGET_MAX_S - RETARGET_MIN_S)
    }

    /**
     * Advances the field.
     *
     *  @param bassBias     0..1 — magnitude of the bass-driven hue push.
     *  @param midsMigration 0..1+ — how fast anchors glide around the perimeter.
     *  @param trebleJitter 0..1   — small instantaneous treble hue deflection.
     *  @param reduceMotion slow down the perimeter drift.
     */
    fun update(
        dt: Float,
        bassBias: Float,
        midsMigration: Float,
        trebleJitter: Float,
        reduceMotion: Boolean,
    ) {
        // A NaN or negative dt freezes the field. A long stall advances at most 0.1 s, so the
        // colours do not jump.
        val d = if (dt.isNaN() || dt < 0f) 0f else dt.coerceAtMost(0.1f)
        val mig = (if (midsMigration.isNaN()) 0f else midsMigration.coerceIn(0f, 1.5f)) *
            (if (reduceMotion) 0.3f else 1f)
        val bb = if (bassBias.isNaN()) 0f else bassBias.coerceIn(0f, 1f)
        val tj = if (trebleJitter.isNaN()) 0f else trebleJitter.coerceIn(0f, 1f)

        // Treble picks which anchor receives the instantaneous deflection.
        var topIdx = 0
        // Starts above the largest possible distance of 0.5, so some anchor is always chosen.
        var topD = 1f
        for (i in 0 until ANCHORS) {
            val dd = perimeterDist(posT[i], 0.125f)
            if (dd < topD) { topD = dd; topIdx = i }
        }

        for (i in 0 until ANCHORS) {
            // Retarget when the timer runs out, then approach the target hue.
            timer[i] -= d
            // Retargeting also resets the timer to 3..8 s.
            if (timer[i] <= 0f) chooseNewTarget(i)
            hue[i] = AmbilightColor.approachHueDeg(hue[i], hueTarget[i], hueRate[i] * d)

            // Audio bias: bass push + anchor's fixed sign (never all anchors
            // identically); treble jitter on its single anchor only.
            hue[i] = AmbilightColor.wrapHueDeg(hue[i] + d * bb * biasSign[i] * 8f)
            if (i == topIdx && tj > 0f) {
                hue[i] = AmbilightColor.wrapHueDeg(hue[i] + d * tj * 14f * biasSign[i])
            }

            // Exponential approach of at most 1.2% of the gap per 0.1 s step.
            sat[i] += (satTarget[i] - sat[i]) * (0.12f * d).coerceIn(0f, 1f)
            light[i] += (lightTarget[i] - light[i]) * (0.12f * d).coerceIn(0f, 1f)
            // The clamp band is slightly wider than the target range and still holds the reset
            // values of 0.74 and 0.44.
            sat[i] = sat[i].coerceIn(SAT_LO - 0.05f, SAT_HI + 0.03f)
            light[i] = light[i].coerceIn(LIGHT_LO - 0.03f, LIGHT_HI + 0.03f)

            // Anchor drift around the perimeter.
            posT[i] = wrap01(posT[i] + posVel[i] * d * mig)
        }
    }

    /**
     * Samples the field at perimeter position [t].
     *
     * The hue is the perimeter-weighted **circular mean** of the anchor hues.
     *
     * @param audioHueOffsetDeg accumulated audio spectral bias (degrees).
     * @param audioSatScale     global saturation scale 0.5..1.4.
     * @param audioLightScale   global value/brightness scale 0.6..1.35.
     * @return ARGB pixel.
     */
    fun sampleArgb(
        t: Float,
        audioHueOffsetDeg: Float,
        audioSatScale: Float,
        audioLightScale: Float,
    ): Int {
        var sx = 0f
        var sy = 0f
        var ss = 0f
        var sl = 0f
        var wsum = 0f
        for (i in 0 until ANCHORS) {
            val w = lobe(perimeterDist(t, posT[i]))
            if (w <= 0f) continue
            val hr = hue[i] * 0.017453292f
            // Hues are averaged as unit vectors. With equal weights, 350° and 10° average to 0°
            // instead of 180°.
            sx += w * cos(hr)
            sy += w * sin(hr)
            ss += w * sat[i]
            sl += w * light[i]
            wsum += w
        }
        // Drifting anchors can open gaps wider than the lobe width, which leaves positions with no
        // weight.
        if (wsum < 1e-4f) {
            // No anchor reaches this position — neutral grey.
            return 0xFF808080.toInt()
        }
        // atan2 returns -180..180 degrees, so negative values are shifted into 0..360.
        var h = atan2(sy, sx) / 0.017453292f
        if (h < 0f) h += 360f
        h = AmbilightColor.wrapHueDeg(h + audioHueOffsetDeg.let { if (it.isNaN()) 0f else it })

        val sScale = if (audioSatScale.isNaN()) 1f else audioSatScale.coerceIn(0.5f, 1.4f)
        val lScale = if (audioLightScale.isNaN()) 1f else audioLightScale.coerceIn(0.6f, 1.35f)
        val s = ((ss / wsum) * sScale).coerceIn(0.40f, 0.95f)
        val l = ((sl / wsum) * lScale).coerceIn(0.20f, 0.66f)
        return AmbilightColor.hslToArgb(h / 360f, s, l)
    }

    /** A small checksum of the current state. */
    fun stateDigest(): Long {
        var acc = rng
        for (i in 0 until ANCHORS) {
            // FNV-style multiply-xor. Changes smaller than 1/97 degree, or 1e-5 in position, sat
            // or light, leave the digest unchanged.
            acc = (acc * 1099511628211L) xor (hue[i] * 97f).toLong()
            acc = (acc * 1099511628211L) xor (posT[i] * 100000f).toLong()
            acc = (acc * 1099511628211L) xor (sat[i] * 100000f).toLong()
            acc = (acc * 1099511628211L) xor (light[i] * 100000f).toLong()
        }
        return acc
    }

    companion object {
        const val ANCHORS = 4
        const val ANCHOR_WIDTH = 0.34f
        const val DEFAULT_SEED = 103889372122127L
        const val LIGHT_HI = 0.62f
        const val LIGHT_LO = 0.25f
        const val MIN_SEPARATION_DEG = 45f
        const val RETARGET_MAX_S = 8f
        const val RETARGET_MIN_S = 3f
        const val SAT_HI = 0.92f
        const val SAT_LO = 0.50f
        const val TRANSITION_MAX_S = 6f
        const val TRANSITION_MIN_S = 2f
    }
}
