package net.torlazo.radio.tv.visualizer

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

/**
 * Pure, framework-free math behind the Android TV Ambilight backdrop.
 *
 * Everything here is a deterministic function of the signal levels and the
 * clock, with no Android/graphics dependencies, so the dynamics can be
 * verified numerically. Capability-dependent animation motion:
 * *dynamic* (which scales with bass/energy/beats) is gated and scaled by
 * [motion] so Reduce Motion damps the movement while the calm base colour
 * loop keeps running.
 */
internal object AmbilightMath {

    // --- Animation / ring tuning ---------------------------------------------
    /** Gain applied to bass energy in [bandBaselineLevel]. */
    private const val BASS_GAIN = 0.62f
    /** Gain applied to mid energy. */
    private const val MIDS_GAIN = 0.50f
    /** Gain applied to treble energy. */
    private const val TREBLE_GAIN = 0.34f
    /** Number of diffused layers used by [discLayerAlpha]. */
    const val DISC_LAYERS = 20

    // Level-relative disc tuning.
    /** Centre brightness as a fraction of the blob level. */
    const val CENTRE_DARK = 0.82f
    /** Base radius of the dark-centre plateau (see [centreDarkRadius]). */
    const val CENTRE_DARK_BASE_RADIUS = 0.46f
    /** The energy blob's normalized level. */
    const val BLOB_FRACTION = 0.46f
    /** Centre darkening applied while a beat is showing. */
    const val BEAT_CENTRE_DARK = 0.88f
    /** Radius of the dark centre while a beat is showing. */
    const val BEAT_CENTRE_DARK_RADIUS = 0.66f
    /** Number of level regions. */
    const val LEVEL_REGIONS = 4f

    // --- Beat wave tuning ----------------------------------------------------

    /** 0–1 progress around the screen the wave launches from. */
    const val BEAT_ORIGIN_T = 0.625f

    /**
     * 0–1 progress around the screen the wave TARGETS. Diametrically opposite
     * [BEAT_ORIGIN_T].
     */
    const val BEAT_TARGET_T = 0.125f

    /** Peak wave level as a fraction of the blob — clearly brighter than the loop. */
    const val BEAT_BLOB_FRACTION = 0.40f

    /** Width of the Gaussian beat envelope (fraction of the perimeter), see [beatEnvelope]. */
    const val BEAT_ENVELOPE_WIDTH = 0.160f

    /** Drift scale of the travelling beat wave. */
    const val BEAT_DRIFT_SCALE = 0.180f

    // --- Zoned border rendering ---------------------------------------------
    /** Number of independent border-glow zones around the perimeter (TV). */
    const val ZONES = 24

    /** Zones per edge (top, right, bottom, left), summing to [ZONES]. */
    val ZONES_PER_EDGE = intArrayOf(7, 5, 7, 5)

    /**
     * Zone index → edge in clockwise order: 0=top, 1=right, 2=bottom, 3=left.
     * Zone 0 sits at the top-LEFT corner and zones advance clockwise around all
     * four sides (7+5+7+5 = 24).
     */
    fun zoneEdge(zone: Int): Int {
        // Double modulo wraps negative indices, so zone -1 maps to 23.
        val z = ((zone % ZONES) + ZONES) % ZONES
        var acc = 0
        for (e in 0 until 4) {
            acc += ZONES_PER_EDGE[e]
            if (z < acc) return e
        }
        // This is the fallback for the case where the per-edge counts sum to less than ZONES.
        return 3
    }

    /** Position of [zone] along its edge (0 … ZONES_PER_EDGE[edge]-1), in clockwise order. */
    fun zoneIndexOnEdge(zone: Int): Int {
        val z = ((zone % ZONES) + ZONES) % ZONES
        var acc = 0
        for (e in 0 until 4) {
            // For example, zone 9 is past the 7 top zones, so it is index 2 on the right edge.
            if (z < acc + ZONES_PER_EDGE[e]) return z - acc
            acc += ZONES_PER_EDGE[e]
        }
        return 0
    }

    /** Horizontal centre of [zone] along its edge as a 0–1 fraction (left→right). */
    fun zoneCenterXFraction(zone: Int): Float {
        val edge = zoneEdge(zone)
        val i = zoneIndexOnEdge(zone)
        val n = ZONES_PER_EDGE[edge]
        // Zone centres sit half a slot in, so top zone 3 of 7 gives (3.5)/7 = 0.5.
        val along = (i + 0.5f) / n
        return when (edge) {
            0 -> along          // top: 0 → 1 left→right
            1 -> 1f              // right edge
            // The bottom runs right to left, so zone 12, the first on that edge, sits at x ≈ 0.93.
            2 -> 1f - along      // bottom: 1 → 0 right→left
            else -> 0f           // left edge
        }.coerceIn(0f, 1f)
    }

    /** Vertical centre of [zone] along its edge as a 0–1 fraction (0 = top, 1 = bottom). */
    fun zoneCenterYFraction(zone: Int): Float {
        val edge = zoneEdge(zone)
        val i = zoneIndexOnEdge(zone)
        val n = ZONES_PER_EDGE[edge]
        val along = (i + 0.5f) / n
        return when (edge) {
            0 -> 0f              // top edge
            1 -> along           // right: top → bottom
            2 -> 1f              // bottom edge
            else -> 1f - along   // left: bottom → top
        }.coerceIn(0f, 1f)
    }

    /**
     * Independent per-zone colour mix gives 24 mostly-separate pastel values.
     * Add a deterministic small wave on top of the triangle blend so adjacent
     * zones never collapse to an almost identical solid colour.
     */
    fun zoneColorMix(zone: Int, phase: Float): Float {
        val frac = zonePerimeterT(zone)
        val wave = sin(frac * 2f * PI.toFloat() * 2f) * 0.04f
        // Doubling frac repeats the colour triangle twice around the perimeter. A negative phase
        // can leave mix negative, which the next line wraps.
        var mix = (frac * 2f + finite(phase) + wave) % 1f
        if (mix < 0f) mix += 1f
        // This triangle folds 0–1 into 0→1→0. For example, zone 6 with phase 0 has frac 0.25, the
        // wave term is sin(π) = 0, so mix is 0.5 and the result is 1.
        return (if (mix < 0.5f) mix * 2f else (1f - mix) * 2f).coerceIn(0f, 1f)
    }

    /** 0.70–1.00 endless perimeter modulation so local energy is never perfectly flat. */
    fun zoneLevelBias(zone: Int, phase: Float): Float {
        val theta = zonePerimeterT(zone)
        val wavePhase = finite(phase) * 0.60f
        // theta × 4 gives four sine cycles around the loop, six zones each. Phase is slowed to 0.6
        // of its value.
        val wave = (sin((theta * 4f + wavePhase) * 2f * PI.toFloat()) * 0.5f) + 0.5f
        return (0.70f + wave * 0.30f).coerceIn(0.40f, 1f)
    }

    /**
     * Fraction (0–1) of the way around the perimeter for a clockwise zone, so
     * neighbouring zones are adjacent along the border (used for smooth colour
     * blending and the travelling-wave propagation).
     */
    fun zonePerimeterT(zone: Int): Float {
        val z = ((zone % ZONES) + ZONES) % ZONES
        // The maximum is 23/24 ≈ 0.958; the value never reaches 1.
        return (z / ZONES.toFloat()).coerceIn(0f, 1f)
    }

    // --- Frequency bands per zone --------------------------------------------
    /** Edge-to-centre fade span used by [edgeWeight]. */
    const val BAND_FRACTION = 0.30f

    /**
     * 0–1 weight of [band] (0 = bass, 1 = mids, 2 = treble) for a zone: bass
     * favours the bottom edge and the lower sides, mids the sides, treble the
     * top edge and the upper sides.
     */
    fun bandZoneWeight(zone: Int, band: Int): Float {
        val edge = zoneEdge(zone)
        val y = zoneCenterYFraction(zone)
        return when (band) {
            0 -> when (edge) {
                // Side bass weight grows toward the bottom, from 0.15 at y = 0 to 0.70 at y = 1.
                1, 3 -> 0.55f * y + 0.15f
                2 -> 1f
                else -> 0.1f
            }
            1 -> when (edge) {
                1, 3 -> 1f
                else -> 0.2f
            }
            else -> when (edge) {
                0 -> 1f
                1, 3 -> (1f - y) * 0.55f + 0.15f
                else -> 0.1f
            }
        }.coerceIn(0f, 1f)
    }

    /** Wrapped perimeter distance (0…0.5) from [zone] to the beat origin [BEAT_ORIGIN_T]. */
    fun beatFrontDistance(zone: Int): Float {
        val t = zonePerimeterT(zone)
        // BEAT_ORIGIN_T 0.625 equals zone 15's position (15/24). Zone 3 at 0.125 is the farthest
        // at 0.5, and zone 0 is at 1 - 0.625 = 0.375.
        var dz = abs(t - BEAT_ORIGIN_T)
        // Wrap around the loop so the nearest distance is used (0…0.5).
        if (dz > 0.5f) dz = 1f - dz
        return dz.coerceIn(0f, 0.5f)
    }

    fun beatEnvelope(frontDistance: Float, travel: Float, reduceMotion: Boolean): Float {
        if (reduceMotion) return 0f
        val dist = frontDistance.coerceIn(0f, 0.5f)
        val front = finite(travel)
        // The envelope peaks at 1 when travel equals the zone's distance. One envelope width
        // (0.16) away it is e^-1 ≈ 0.37.
        val d = (front - dist) / BEAT_ENVELOPE_WIDTH
        return exp(-d * d).coerceIn(0f, 1f)
    }

    fun travelSpeed(): Float = 1.15f

    fun beatReach(frontDistance: Float, travel: Float, beatAmp: Float, reduceMotion: Boolean): Float {
        if (reduceMotion) return 0f
        return (unit(beatAmp) * 0.12f * beatEnvelope(frontDistance, travel, false)).coerceIn(0f, 0.12f)
    }

    fun flowSpeed(mids: Float): Float = (0.01f + unit(mids) * 0.04f).coerceIn(0.01f, 0.05f)

    fun ringBreath(bass: Float): Float = (1f + unit(bass) * 0.18f).coerceIn(1f, 1.18f)

    /** Per-layer baseline level from the three independent energy bands. */
    fun bandBaselineLevel(zone: Int, bass: Float, mids: Float, treble: Float): Float {
        val bassW = bandZoneWeight(zone, 0)
        val midsW = bandZoneWeight(zone, 1)
        val trebleW = bandZoneWeight(zone, 2)
        val baseline = bassW * unit(bass) * BASS_GAIN +
            midsW * unit(mids) * MIDS_GAIN +
            trebleW * unit(treble) * TREBLE_GAIN
        // The cap is the bass gain. A bottom zone with every band at 1 sums to 0.62 + 0.1 + 0.034
        // = 0.754 and is clamped to 0.62.
        return baseline.coerceIn(0f, BASS_GAIN)
    }

    /** Normalised colour weights at a border stop (sums to 1 across the three bands). */
    fun bandColorWeight(zone: Int, stop: Int): Float {
        val raw0 = bandZoneWeight(zone, 0)
        val raw1 = bandZoneWeight(zone, 1)
        val raw2 = bandZoneWeight(zone, 2)
        // The floor guards the division. For a top zone the raw weights are 0.1, 0.2 and 1.0, so
        // treble gets 1.0 / 1.3 ≈ 0.77.
        val sum = (raw0 + raw1 + raw2).coerceAtLeast(0.0001f)
        return when (stop) {
            0 -> raw0 / sum
            1 -> raw1 / sum
            else -> raw2 / sum
        }.coerceIn(0f, 1f)
    }

    fun beatWorstCaseChannel(visualGain: Float = 1.20f, beatGain: Float = 1.25f): Float {
        val topBase = intensityBrightness(zoneBrightness(1f) * 0.55f, visualGain)
        val top = 0.62f
        val beat = intensityBeat(0.26f, beatGain)
        // With the defaults the sum is 0.396 + 0.62 + 0.325 = 1.341. That is capped to 1 and then
        // to 0.82, so the result sits on the channel ceiling.
        return clampChannel((topBase + top + beat).coerceAtMost(1f))
    }

    /** Base (non-beat) brightness from the current bass energy. */
    fun zoneBrightness(energy: Float): Float = (0.24f + unit(energy) * 0.36f).coerceIn(0.24f, 0.60f)

    /**
     * Screen-centric spatial weight: 1.0 at the screen edge, falling to 0.0 by
     * [BAND_FRACTION] normalised distance from the edge — so low intensity is
     * concentrated at the edges and dies out toward the centre.
     * [distFromEdgeFraction] is the normalised distance from the nearest screen
     * edge (0 = edge).
     */
    fun edgeWeight(distFromEdgeFraction: Float): Float {
        val d = if (distFromEdgeFraction.isNaN() || distFromEdgeFraction < 0f) 0f else distFromEdgeFraction
        // At d = 0.15 (half of BAND_FRACTION), t = 0.5 and the weight is 0.5. A NaN or negative
        // distance is treated as the edge and gives 1.
        val t = (d / BAND_FRACTION).coerceIn(0f, 1f)
        // Hermite ease so the colour-to-black blend has no visible hard band.
        return (1f - t * t * (3f - 2f * t)).coerceIn(0f, 1f)
    }

    /**
     * Travelling beat wave along the perimeter. A smooth bump centred on
     * [headT] (the wave head position, 0–1), so the beat light reads as a
     * wave flowing around the screen rather than one uniform throb. Returns the
     * added local brightness, scaled by [beatPulse].
     */
    fun beatWave(zone: Int, headT: Float, beatPulse: Float, reduceMotion: Boolean): Float {
        if (reduceMotion) return 0f
        val amp = unit(beatPulse) * 0.30f
        if (amp <= 0f) return 0f
        val frac = zonePerimeterT(zone)
        // Shortest wrap-around distance from this zone to the wave head.
        var dz = abs(frac - (finite(headT) % 1f))
        if (dz > 0.5f) dz = 1f - dz
        val width = 0.22f
        // This is a triangle of half-width 0.22, squared for a softer shoulder. At dz = 0.11 it
        // gives w² = 0.25, so a quarter of amp.
        val w = (1f - dz / width).coerceIn(0f, 1f)
        return (amp * w * w).coerceIn(0f, 0.30f)
    }

    /** Overall pulse boost, zero under Reduce Motion and capped at 0.14. */
    fun beatBoost(beatPulse: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else (unit(beatPulse) * 0.14f).coerceIn(0f, 0.14f)

    /** Frame-rate-scaled smoothing toward [target]; [dt] seconds, [rate] per second. */
    fun smooth(current: Float, target: Float, rate: Float, dt: Float): Float {
        val a = (if (rate.isNaN() || rate < 0f) 0f else rate) *
            (if (dt.isNaN() || dt < 0f) 0f else dt)
        // k is clamped to 1 so a long frame snaps to the target instead of overshooting. For
        // example, rate 6/s at dt 1/60 s closes 10% of the gap.
        val k = a.coerceIn(0f, 1f)
        return finite(current + (finite(target) - finite(current)) * k)
    }

    /** Final per-channel clamp to 0–0.82. */
    fun clampChannel(v: Float): Float = finite(v).coerceIn(0f, 0.82f)

    /** Motion multiplier: 0.2 under reduced motion (movement damped), else the gain. */
    fun motion(reduceMotion: Boolean, motionScale: Float): Float =
        if (reduceMotion) 0.2f else gain(motionScale)

    // --- Intensity slider mapping --------------------------------------------
    // The visualizer-intensity and beat-sensitivity gains scale the *blob*
    // layers only. The whole mapping is clamped.

    /** Blob brightness multiplier for the visualizer-intensity gain, clamped. */
    fun intensityBrightness(base: Float, visualGain: Float): Float =
        (gain(visualGain) * base).coerceIn(0.18f, 0.72f)

    /** Blob beat pulse/wave multiplier for the beat-sensitivity gain, clamped. */
    fun intensityBeat(base: Float, beatGain: Float): Float =
        (gain(beatGain) * base).coerceIn(0f, 0.42f)

    /**
     * Theoretical worst-case body strength (top-edge base + travelling wave +
     * overall beat boost) at the given slider gains, passed through the final
     * clamp.
     */
    fun worstCaseChannel(visualGain: Float = 1.20f, beatGain: Float = 1.20f): Float {
        val topBase = intensityBrightness(zoneBrightness(1f), visualGain)
        val wave = intensityBeat(0.30f, beatGain)
        val beat = intensityBeat(0.14f, beatGain)
        // With the defaults the sum is 0.72 (brightness ceiling) + 0.36 + 0.168 = 1.248, which
        // also ends at the 0.82 channel clamp.
        return clampChannel((topBase + wave + beat).coerceAtMost(1f))
    }

    /**
     * NaN falls back to unity gain. Infinite values land on the 0.30 or 1.25 bounds.
     */
    private fun gain(g: Float): Float = if (g.isNaN()) 1f else g.coerceIn(0.30f, 1.25f)

    private fun unit(v: Float): Float = finite(v).coerceIn(0f, 1f)

    private fun finite(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0f else v

    // --- Bass-dominant dynamics ----------------------------------------------
    // Loudness and bass dominate, beats add a capped share. Reduce Motion drops
    // the beat contribution.

    /** Depth limits of the perimeter ring (see [ringDepth]). */
    const val RING_DEPTH_MIN = 0.22f
    const val RING_DEPTH_MAX = 0.34f

    /** Lower bound of [gradientWidth]. */
    const val WIDTH_MIN = 0.15f

    /** Smooth S-curve opacity response to overall loudness (ignores low noise). */
    fun energyCurve(energy: Float): Float {
        val e = unit(energy)
        // Smoothstep suppresses quiet input; energy 0.2 gives about 0.10.
        return (e * e * (3f - 2f * e)).coerceIn(0f, 1f)
    }

    /**
     * 0–1 dynamic strength: mostly loudness + bass, with a CAPPED beat
     * contribution — so it reacts immediately to bass & beats, while silence
     * (all levels ~0) stays calm.
     */
    fun dynamicStrength(energy: Float, bass: Float, beatAmp: Float, reduceMotion: Boolean): Float {
        val eCurve = energyCurve(energy)
        val b = unit(bass)
        val beat = if (reduceMotion) 0f else unit(beatAmp)
        // Loudness + bass dominate; the beat's share is CAPPED.
        return (0.4f * eCurve + 0.26f + 0.16f * b + 0.2f * beat).coerceIn(0.22f, 1f)
    }

    /**
     * Ring DEPTH (the diffused perimeter band's reach from each edge, as a
     * fraction of the span). Breathes between [RING_DEPTH_MIN] and
     * [RING_DEPTH_MAX] with loudness, bass and beats.
     */
    fun ringDepth(energy: Float, bass: Float, beatAmp: Float, reduceMotion: Boolean): Float {
        val eCurve = energyCurve(energy)
        val b = unit(bass)
        val beat = if (reduceMotion) 0f else unit(beatAmp)
        // Audio modulates the depth; Reduce Motion drops the beat and scales the
        // remaining breathing down.
        val breath = 0.07f * eCurve + 0.055f * b + 0.045f * beat
        // Full input would be 0.17 of breath, so the depth tops out at the 0.34 clamp. Under
        // Reduce Motion the beat is dropped and the rest scaled, giving at most 0.22 + 0.056 ≈
        // 0.276.
        val dyn = if (reduceMotion) breath * 0.45f else breath
        return (0.22f + dyn).coerceIn(0.22f, 0.34f)
    }

    /** How far the colour plateau spreads inward before fading (0 = edges only). */
    fun gradientWidth(energy: Float, bass: Float): Float {
        val eCurve = energyCurve(energy)
        val b = unit(bass)
        return (0.15f + eCurve * 0.55f + b * 0.30f).coerceIn(0.15f, 1f)
    }

    /** Beat emphasis 0–1: 0 under Reduce Motion (no sharp wave), else the beat amp. */
    fun beatSharpness(beatAmp: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else unit(beatAmp)

    /**
     * Soft energy distribution across the 20 diffused layers (layer 1 = front
     * edge … [DISC_LAYERS] = the far edge). A Gaussian centred on the front edge
     * makes the light fade out gradually instead of snapping off at a hard
     * boundary. A smaller [spread] concentrates the light near the front edge;
     * a wider one lets it reach further out. A beat adds extra light to the
     * front half. Returns the opacity for [layer], scaled by [peak] and capped
     * at 0.9.
     */
    fun discLayerAlpha(peak: Float, layer: Int, spread: Float, beatSharp: Float): Float {
        val n = DISC_LAYERS
        val l = layer.coerceIn(1, n)
        // 0 = front edge … 1 = far/opposite edge (continuous across all layers).
        val t = l.toFloat() / n
        val s = if (spread.isNaN()) 0.5f else spread.coerceIn(0.2f, 1f)
        // At t = s the Gaussian has fallen to e^-4 ≈ 0.018 of the peak.
        var a = unit(peak) * exp(-4f * (t / s) * (t / s))
        // Only the front-half layers burst on a fresh beat.
        val sharp = unit(beatSharp)
        // The bonus falls linearly from the front and reaches zero at t = 0.5, so only layers 1–9
        // get it. With peak 1, s 0.5 and sharp 1, layer 1 gives 0.961 + 0.27, which is capped at
        // 0.9.
        if (sharp > 0f && t < 0.5f) a += unit(peak) * 0.30f * sharp * (1f - 2f * t)
        return a.coerceIn(0f, 0.90f)
    }

    // --- Centre-fading edge glow ---------------------------------------------
    // The glow lives INSIDE the borders, strongest at the very edge and gone by
    // a focused depth from every edge. Screen coordinates are normalized units:
    // every y is in [0, 1] and every x in [0, aspect], so all four edges are
    // measured on a comparable scale even on a wide TV. Pure distances, no
    // clock/random — frame-stable.

    /**
     * Width/height aspect ratio clamped to 1–3; falls back to 16:9 for
     * non-positive sizes so callers can never divide by zero.
     */
    fun aspectRatio(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) return 1.7777778f
        // Portrait sizes clamp to 1. For example, 1920×1080 gives ≈ 1.778.
        return (width.toFloat() / height.toFloat()).coerceIn(1f, 3f)
    }

    /**
     * The four perimeter segments' SHARES of the full clockwise loop
     * (top, right, bottom, left), as fractions summing to 1. The top/bottom
     * segments span [aspect] units, the sides 1 unit, and the loop is
     * [2 × (aspect + 1)] units long.
     */
    fun perimeterSegments(aspect: Float, out: FloatArray) {
        val a = if (aspect.isNaN() || aspect <= 0f) 1.7777778f else aspect
        // For 16:9 the loop is ≈ 5.556 units long, with top and bottom at 0.32 each and the sides
        // at 0.18. out must hold at least four values.
        val total = 2f * (a + 1f)
        out[0] = a / total
        out[1] = 1f / total
        out[2] = a / total
        out[3] = 1f / total
    }

    /**
     * Distance (normalized, height units) from a point to each of the four
     * screen edges, written in clockwise order TOP, RIGHT, BOTTOM, LEFT.
     * Coordinates outside the screen are clamped in first, so the glow never
     * produces negative or NaN distances.
     */
    fun edgeDistances(px: Float, py: Float, aspect: Float, out: FloatArray) {
        val a = if (aspect.isNaN() || aspect <= 0f) 1.7777778f else aspect
        val x = (if (px.isNaN()) 0f else px).coerceIn(0f, a)
        val y = (if (py.isNaN()) 0f else py).coerceIn(0f, 1f)
        out[0] = y                 // top edge is y = 0
        out[1] = a - x             // right edge is x = aspect
        out[2] = 1f - y            // bottom edge is y = 1
        out[3] = x                 // left edge is x = 0
    }

    /** Distance to the NEAREST of the four edges (clamped point → 0–0.5 range). */
    fun nearestEdgeDistance(px: Float, py: Float, aspect: Float): Float {
        val d = FloatArray(4)
        edgeDistances(px, py, aspect, d)
        // After clamping, the top and bottom distances sum to 1, so the minimum is at most 0.5.
        return kotlin.math.min(kotlin.math.min(d[0], d[1]), kotlin.math.min(d[2], d[3]))
            .coerceAtLeast(0f)
    }

    /**
     * Projects [px],[py] onto the nearest point of [edge] (the same 0 top /
     * 1 right / 2 bottom / 3 left indices as [edgeDistances]) and returns that
     * point's CLOCKWISE progress around the whole screen, normalized to 0–1,
     * starting at the top-left corner.
     */
    fun edgeProjT(edge: Int, px: Float, py: Float, aspect: Float): Float {
        val a = if (aspect.isNaN() || aspect <= 0f) 1.7777778f else aspect
        val x = (if (px.isNaN()) 0f else px).coerceIn(0f, a)
        val y = (if (py.isNaN()) 0f else py).coerceIn(0f, 1f)
        val total = 2f * (a + 1f)
        val projected = when (edge) {
            0 -> x                        // top edge: along from top-left
            1 -> a + y                    // right edge: top-right corner + down
            2 -> 2f * a + 1f - x          // bottom edge: runs right → left
            else -> 2f * a + 2f - y       // left edge: bottom-left corner up
        }
        val t = projected / total
        // Kotlin's % keeps the dividend's sign. This step only matters for the left-edge top
        // corner (y = 0), where projected equals total and t is 1; it wraps to 0 so that corner
        // matches the top edge's start.
        var r = t % 1f
        if (r < 0f) r += 1f
        return r
    }

    /**
     * Writes a SOFT, distance-weighted allocation of the glow into [out] in the
     * same TOP / RIGHT / BOTTOM / LEFT order as [edgeDistances], summing to 1.
     * Each edge's share falls off as a Gaussian of how much farther it is than
     * the nearest edge, so interior light follows the nearest border while
     * bleeding gradually toward the others, without harsh quadrant boundaries.
     */
    fun softEdgeWeights(dTop: Float, dRight: Float, dBottom: Float, dLeft: Float, out: FloatArray) {
        // fin turns NaN or infinite distances into 1, which puts that edge far away so its share
        // is small rather than NaN.
        val dt = fin(dTop)
        val dr = fin(dRight)
        val db = fin(dBottom)
        val dl = fin(dLeft)

        val m = kotlin.math.min(kotlin.math.min(dt, dr), kotlin.math.min(db, dl))
        // The nearest edge always gets exp(0) = 1, so the sum is at least 1. An edge 0.2 farther
        // gets exp(-22 × 0.04) ≈ 0.41 before normalising.
        val wt = exp(-EDGE_BLEND_K * (dt - m) * (dt - m))
        val wr = exp(-EDGE_BLEND_K * (dr - m) * (dr - m))
        val wb = exp(-EDGE_BLEND_K * (db - m) * (db - m))
        val wl = exp(-EDGE_BLEND_K * (dl - m) * (dl - m))
        val sum = (wt + wr + wb + wl).coerceAtLeast(1e-6f)
        out[0] = wt / sum
        out[1] = wr / sum
        out[2] = wb / sum
        out[3] = wl / sum
    }

    /** Non-finite distances count as 1; negative ones as 0. */
    private fun fin(v: Float) = if (v.isNaN() || v.isInfinite()) 1f else v.coerceAtLeast(0f)

    /** Limits of [softReach]. */
    const val SOFT_REACH_MIN = 0.1f
    const val SOFT_REACH_MAX = 0.34f

    /** How far the soft glow reaches inward, breathing with loudness, bass and beats. */
    fun softReach(energy: Float, bass: Float, beatAmp: Float, reduceMotion: Boolean): Float {
        val eCurve = energyCurve(energy)
        val b = unit(bass)
        val beat = if (reduceMotion) 0f else unit(beatAmp)
        val breath = eCurve * 0.1f + 0.09f * b + 0.05f * beat
        val dyn = if (reduceMotion) breath * 0.45f else breath
        // Full input reaches exactly 0.34. Under Reduce Motion the maximum is 0.1 + 0.19 × 0.45 ≈
        // 0.186.
        return (dyn + SOFT_REACH_MIN).coerceIn(SOFT_REACH_MIN, SOFT_REACH_MAX)
    }

    /** Gaussian falloff steepness: wider gradients fall off more gently (2.4–6). */
    fun falloffK(gradientWidth: Float): Float {
        val w = unit(gradientWidth)
        // Width 0 gives the steepest k, 6; width 1 gives 2.4.
        return (-3.6f * w + 6f).coerceIn(2.4f, 6f)
    }

    /**
     * Glow level at [edgeDist] from the edge: a Gaussian over [reach] with
     * steepness [k], forced smoothly to zero between 0.4 and 0.5 so the centre
     * stays dark.
     */
    fun glowFalloff(edgeDist: Float, reach: Float, k: Float): Float {
        // A NaN or infinite distance is treated as the centre (0.5), so it yields zero glow.
        val d = (if (edgeDist.isNaN() || edgeDist.isInfinite()) 0.5f else edgeDist).coerceIn(0f, 0.5f)
        val r = (if (reach.isNaN() || reach.isInfinite()) 0.1f else reach).coerceIn(0.04f, 0.5f)
        val kk = (if (k.isNaN() || k.isInfinite()) 4f else k).coerceIn(1f, 12f)
        val x = d / r
        val gaussian = exp(-kk * x * x)
        // The safety term is 1 up to d = 0.4, 0.5 at d = 0.45 and 0 at d = 0.5. The centre goes
        // dark even when a wide reach keeps the Gaussian high.
        val safety = 1f - smoothstep01((d - 0.4f) / 0.1f)
        return (gaussian * safety).coerceIn(0f, 1f)
    }

    private fun smoothstep01(t: Float): Float {
        val x = t.coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    /** Clockwise perimeter progress of the middle of the bottom edge for [aspect]. */
    fun beatOriginT(aspect: Float): Float {
        val a = if (aspect.isNaN() || aspect <= 0f) 1.7777778f else aspect
        // The bottom middle lies a + 1 + a/2 units clockwise from the top-left corner. For 16:9
        // that is (2.667 + 1) / 5.556 ≈ 0.66, the same default beatFrontT uses. For a square
        // screen it is 2.5 / 4 = 0.625, equal to BEAT_ORIGIN_T.
        return (1.5f * a + 1f) / (2f * (1f + a))
    }

    /** Wrapped perimeter distance (0…0.5) between [pt] and [originT]. */
    fun beatFrontT(pt: Float, originT: Float): Float {
        // Double modulo maps any finite value, negative included, into 0–1, so -0.25 becomes 0.75
        // before the wrapped distance is taken.
        val p = if (pt.isNaN() || pt.isInfinite()) 0f else ((pt % 1f) + 1f) % 1f
        val o = if (originT.isNaN() || originT.isInfinite()) 0.66f else ((originT % 1f) + 1f) % 1f
        var d = abs(p - o)
        if (d > 0.5f) d = 1f - d
        return d.coerceIn(0f, 0.5f)
    }

    fun beatEnvelopeT(frontDist: Float, travel: Float, reduceMotion: Boolean): Float {
        if (reduceMotion) return 0f
        val d = ((if (travel.isNaN()) 0f else travel) - frontDist.coerceIn(0f, 0.5f)) / BEAT_ENVELOPE_WIDTH
        return exp(-d * d).coerceIn(0f, 1f)
    }

    /** Radius of the dark centre, growing slightly with the normalized ring depth. */
    fun centreDarkRadius(ringDepthNorm: Float): Float =
        (unit(ringDepthNorm) * 0.14f + CENTRE_DARK_BASE_RADIUS).coerceIn(0.44f, 0.62f)

    /** 0.35–1.00 perimeter modulation, a wider-range variant of [zoneLevelBias]. */
    fun zoneLevelBiasWide(zone: Int, phase: Float): Float {
        val theta = zonePerimeterT(zone)
        val wavePhase = finite(phase) * 0.60f
        val wave = (sin((theta * 4f + wavePhase) * 2f * PI.toFloat()) * 0.5f) + 0.5f
        return (0.35f + wave * 0.65f).coerceIn(0.35f, 1f)
    }

    /**
     * Per-zone ring reach: the base depth plus each band's share for the zone,
     * plus the beat front unless Reduce Motion is on.
     */
    fun beatZoneReach(
        zone: Int,
        ringDepthBase: Float,
        bass: Float,
        mids: Float,
        treble: Float,
        beatFront: Float,
        reduceMotion: Boolean,
    ): Float {
        val b = bandZoneWeight(zone, 0) * unit(bass) * 0.07f
        val m = bandZoneWeight(zone, 1) * unit(mids) * 0.055f
        val t = bandZoneWeight(zone, 2) * unit(treble) * 0.035f
        val front = if (reduceMotion) 0f else unit(beatFront) * 0.05f
        // The upper limit is 0.38, above RING_DEPTH_MAX. Band and beat terms can push a zone past
        // the ring's normal depth. The maximum raw sum is about 0.47.
        return (ringDepthBase.coerceIn(RING_DEPTH_MIN, RING_DEPTH_MAX) + b + m + t + front)
            .coerceIn(0.22f, 0.38f)
    }

    /** Gaussian falloff steepness used by [softEdgeWeights]. */
    const val EDGE_BLEND_K = 22f
}
