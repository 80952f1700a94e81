/*
 * Builds and animates a particle galaxy stored in parallel arrays owned by the caller. `init`
 * first fills each particle's radius, angle, angular velocity, size, colour slot and depth layer
 * from a seeded random source, and `advance` then rotates the angles each frame. Particle indices
 * split into a core, two spiral arms and an outer halo. The small mapping functions turn audio
 * levels into bounded visual parameters, clamping out-of-range input.
 */
package net.torlazo.radio.tv.visualizer

import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.ranges.coerceIn

object ParticleGalaxyModel {
    const val PARTICLE_COUNT = 420
    const val ARMS = 2
    const val DEPTH_LAYERS = 3
    const val WIND = 6.5f

    private const val CORE_FRACTION = 0.12f
    private const val HALO_FRACTION = 0.12f

    /**
     * With 420 particles, both fractions round 50.4 to 50, so indices 0–49 form the core, 50–369
     * the arms and 370–419 the halo.
     */
    val CORE_COUNT: Int = (PARTICLE_COUNT * CORE_FRACTION).roundToInt()
    val HALO_COUNT: Int = (PARTICLE_COUNT * HALO_FRACTION).roundToInt()
    val ARM_END: Int = PARTICLE_COUNT - HALO_COUNT

    private val TAU = (2.0 * PI).toFloat()

    /**
     * NaN and both infinities become zero, so `coerceIn` and later arithmetic never see a NaN.
     */
    private fun finite(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0.0f else v

    private fun unit(v: Float): Float = finite(v).coerceIn(0.0f, 1.0f)

    /** Arm phase is a pure function of (index, radius). */
    fun spiralAngleBase(index: Int, radius: Float): Float {
        val r = finite(radius)
        // Even indices start at phase 0 and odd ones at half a turn. For example, index 3 with
        // radius 0.5 gives 3.25 + π ≈ 6.39, which wraps to about 0.11.
        val armPhase = (index % ARMS) * (TAU / ARMS)
        val theta = r * WIND + armPhase
        val m = theta % TAU
        // Kotlin's `%` keeps the sign of the dividend, so a negative remainder is shifted by one
        // turn to land in [0, TAU).
        return if (m != 0f && kotlin.math.sign(m) != kotlin.math.sign(TAU)) m + TAU else m
    }

    fun init(
        baseRadius: FloatArray,
        angle: FloatArray,
        angVel: FloatArray,
        size: FloatArray,
        colorIndex: IntArray,
        layer: IntArray,
        seed: Long = 25214903917L,
    ) {
        // A fixed default seed repeats the same layout on every run. All six arrays need at least
        // PARTICLE_COUNT entries, or indexing throws.
        val r = Random(seed)
        for (i in 0 until PARTICLE_COUNT) {
            val ly = i % DEPTH_LAYERS
            layer[i] = ly
            val u = r.nextFloat()
            // About nine in ten particles orbit forward. Arm particles ignore `dir` and `speed`
            // entirely.
            val dir = if (r.nextFloat() < 0.9f) 1f else -1f
            val jitter = r.nextFloat() * 0.02f
            val speed = 0.09f + ly * 0.03f + jitter

            when {
                i < CORE_COUNT -> {
                    baseRadius[i] = (0.02f + u * 0.13f).coerceIn(0.02f, 0.20f)
                    angle[i] = r.nextFloat() * TAU
                    angVel[i] = dir * speed * 1.35f
                    size[i] = (0.8f + (1f - u) * 0.9f + r.nextFloat() * 0.4f).coerceIn(0.3f, 2.2f)
                }
                i >= ARM_END -> {
                    baseRadius[i] = (1.0f + u * 0.65f).coerceIn(0.06f, 1.7f)
                    angle[i] = r.nextFloat() * TAU
                    angVel[i] = dir * speed * 0.6f
                    size[i] = (0.3f + u * 0.4f).coerceIn(0.3f, 1.0f)
                }
                else -> {
                    // Raising `u` to the power 1.7 crowds arm particles toward the inner radius.
                    val rad = (0.12f + u.pow(1.7f) * 0.8f).coerceIn(0.06f, 1.0f)
                    baseRadius[i] = rad
                    // The spread around the arm widens with radius, from ±0.076 at radius 0.12 to
                    // ±0.12 at radius 1.0.
                    val armJitter = (r.nextFloat() - 0.5f) * (0.14f + rad * 0.10f)
                    val base = spiralAngleBase(i, rad)
                    val m = (base + armJitter) % TAU
                    val wrapped = if (m != 0f && kotlin.math.sign(m) != kotlin.math.sign(TAU)) m + TAU else m
                    angle[i] = wrapped
                    angVel[i] = (0.97f + r.nextFloat() * 0.06f) * 0.1f
                    size[i] = (0.5f + (1f - rad) * 0.8f + ly * 0.25f + r.nextFloat() * 0.35f).coerceIn(0.3f, 2.0f)
                }
            }
            colorIndex[i] = r.nextInt(3)
        }
    }

    fun advance(
        angle: FloatArray,
        angVel: FloatArray,
        dtSeconds: Float,
        mids: Float,
        rotationScale: Float,
    ) {
        // Capping `dt` at 0.1 s bounds the jump after a stalled frame. For example, `angVel` 0.1
        // with mids 0.5 (speed 1.25) moves 0.0125 rad per capped step.
        val dt = finite(dtSeconds).coerceIn(0f, 0.1f)
        val scale = if (rotationScale.isNaN()) 1f else rotationScale.coerceIn(0.2f, 1.3f)
        val v = orbitSpeed(mids) * scale
        for (i in angle.indices) {
            var a = angle[i] + angVel[i] * v * dt
            a %= TAU
            // The wrap keeps angles in [0, TAU) for reverse-spinning particles too.
            if (a < 0f) a += TAU
            angle[i] = finite(a)
        }
    }

    fun coreSwell(bass: Float): Float = 0.9f + unit(bass) * 0.45f

    fun orbitSpeed(mids: Float): Float = 0.6f + unit(mids) * 1.3f

    fun spiralCurve(mids: Float): Float = unit(mids) * 0.45f

    fun sparkle(treble: Float): Float = 0.3f + unit(treble) * 0.7f

    fun highlightFraction(energy: Float): Float = 0.15f + unit(energy) * 0.4f

    fun beatRing(beatPulse: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else unit(beatPulse)

    fun rotationScale(reduceMotion: Boolean, motionScale: Float): Float {
        val user = if (motionScale.isNaN()) 1f else motionScale.coerceIn(0.3f, 1.25f)
        // Reduced motion replaces the user scale with 0.35, a value inside the 0.2–1.3 clamp that
        // `advance` applies.
        return if (reduceMotion) 0.35f else user
    }

    fun clampFinite(v: Float): Float = finite(v)
}
