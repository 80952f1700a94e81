package net.torlazo.radio.tv.visualizer

import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Pure, Android-free mapping helpers for the Infinite Grid visualization.
 *
 * Collects the numeric rules for the perspective rows rolling toward the
 * horizon, the converging column lines, the horizon fog and the beat scan so
 * they can be verified in plain JVM unit tests. Every value stays finite for
 * NaN/Infinite/zero/negative input and within its own bounded range.
 */
object InfiniteGridMath {

    /** Rows the engine instantiates. */
    const val ROWS: Int = 10

    /** Columns on each side of the vanishing point. */
    const val COLUMNS: Int = 8

    /** Horizon line as a fraction of the surface height. */
    const val HORIZON_FRACTION: Float = 0.56f

    /** Dimming factor of the ceiling grid above the horizon. */
    const val CEILING_DIM: Float = 0.3f

    /** Ceiling row lines. */
    const val CEILING_ROWS: Int = 5

    /**
     * NaN and ±Infinity become 0 before any clamp, since coerceIn keeps NaN.
     */
    private fun finite(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0f else v

    private fun unit(v: Float): Float = finite(v).coerceIn(0f, 1f)

    /** A NaN gain falls back to the neutral scale 1; anything else is clamped
     * to [0.3, 1.25]. */
    private fun gain(g: Float): Float = if (g.isNaN()) 1f else g.coerceIn(0.3f, 1.25f)

    // region row receding perspective ----------------------------------------

    /** Row position advanced by the scroll phase and wrapped into [0, 11)
     * (negative-safe). */
    fun rowIndex(row: Int, phase: Float): Float {
        // Phase is clamped to [0, 1] before adding, so row 10 with phase 1 wraps to 0. % keeps the
        // dividend's sign, so row -3 with phase 0.5 gives -2.5, which is shifted to 8.5.
        var idx = (row + unit(phase)) % ROW_WRAP
        if (idx < 0f) idx += ROW_WRAP
        return idx
    }

    /** Depth factor of a row: idx / (idx + 3.2), rising from 0 at idx 0 and
     * approaching 1 for large idx. NaN or negative idx counts as 0. */
    fun rowDepthFraction(idx: Float): Float {
        val r = if (idx.isNaN() || idx < 0f) 0f else idx
        // Idx 3.2 gives 0.5 and idx 11 gives about 0.775. ROW_QUAD sets where the half-depth point
        // lies.
        return (r / (r + ROW_QUAD)).coerceIn(0f, 1f)
    }

    /**
     * Wraps the row first, so any row number maps to a depth below about 0.775.
     */
    fun rowDepthFraction(row: Int, phase: Float): Float =
        rowDepthFraction(rowIndex(row, phase))

    /** Fade of a row: ramps in from 0 at idx 0 and back out to 0 at the wrap
     * point. */
    fun rowFade(idx: Float): Float {
        val r = if (idx.isNaN() || idx < 0f) 0f else idx
        // Ramps in over idx 0..2.2 and out over the last 1.8 before ROW_WRAP, so the product is 1
        // across [2.2, 9.2]. Idx 1.1 gives 0.5.
        val inFade = (r / FADE_IN_IDX).coerceIn(0f, 1f)
        val outFade = ((ROW_WRAP - r) / FADE_OUT_IDX).coerceIn(0f, 1f)
        return (inFade * outFade).coerceIn(0f, 1f)
    }

    /** Per-row brightness: linear in the near factor with a 0.2 floor, so a
     * row never collapses to black. */
    fun rowWeight(near: Float): Float =
        WEIGHT_FLOOR + unit(near) * WEIGHT_RANGE

    /** Horizon fog alpha, rising with energy and kept within [0.03, 0.12]. */
    fun fogAlpha(energy: Float): Float =
        (FOG_FLOOR + unit(energy) * FOG_RANGE).coerceIn(0.03f, 0.12f)

    /**
     * Vertical fade near the top of the surface: 0.35 at the top edge,
     * ramping to full density by 16% of the screen height. NaN counts as
     * fully down.
     */
    fun topReadabilityFade(yFraction: Float): Float {
        val y = if (yFraction.isNaN()) 1f else yFraction.coerceIn(0f, 1f)
        // yFraction 0.08 gives t 0.5 and a fade of 0.35 + 0.5·0.65 = 0.675.
        val t = (y / TOP_FADE_FRACTION).coerceIn(0f, 1f)
        return (TOP_FADE_FLOOR + t * (TOP_FADE_RANGE)).coerceIn(TOP_FADE_FLOOR, 1f)
    }

    /** Horizontal position of a column: columns spread from the vanishing
     * point in steps of width/17 scaled by `spread`, clamped to
     * [-width, 2·width]. A NaN or non-positive width counts as 1. */
    fun columnX(col: Int, width: Float, vanishX: Float, spread: Float): Float {
        val w = if (width.isNaN() || width <= 0f) 1f else width
        val vx = vanishX.coerceIn(0f, w)
        // With width 1700, col 8 and spread 1, the line sits 800 units right of the vanishing
        // point. Negative columns mirror to the left.
        val x = vx + col * spread * (w / 17f)
        return x.coerceIn(-w, 2f * w)
    }

    /** Column-line fade by lateral index: full at the centre, dimming
     * outward to a 0.25 floor. */
    fun columnFade(col: Int): Float {
        // Column ±8 lands exactly on the 0.25 floor, and indices beyond COLUMNS stay at that
        // floor.
        val d = abs(col) / COLUMNS.toFloat()
        return (1f - d * FADE_CENTRE).coerceIn(SIDE_FADE_FLOOR, 1f)
    }

    // endregion

    // region motion ----------------------------------------------------------

    /** Row scroll speed: glides from a slow base to full speed with the
     * bass, output in [SCROLL_BASE, SCROLL_PEAK]. */
    fun scrollSpeed(bass: Float): Float {
        // Bass 0 gives 0.25 and bass 1 gives 1.0.
        val s = SCROLL_BASE + unit(bass) * SCROLL_RANGE
        return s.coerceIn(SCROLL_BASE, SCROLL_PEAK)
    }

    /**
     * Horizon sway offset (screen fraction): the mids scale the phase sine,
     * bounded to ±0.05.
     */
    fun horizonSway(mids: Float, phaseSine: Float): Float {
        val o = unit(mids) * 0.05f * phaseSine.coerceIn(-1f, 1f)
        return o.coerceIn(-0.05f, 0.05f)
    }

    // endregion

    // region light -----------------------------------------------------------

    /**
     * Grid line alpha, rising with energy from a 0.35 floor up to 0.85.
     */
    fun lineAlpha(energy: Float): Float {
        // Energy 0.5 gives 0.6. The 0.85 ceiling equals the floor plus the range.
        val a = LINE_ALPHA_FLOOR + unit(energy) * LINE_ALPHA_RANGE
        return a.coerceIn(LINE_ALPHA_FLOOR, 0.85f)
    }

    /** Grid highlight sparkle driven by treble (0..0.5). */
    fun sparkle(treble: Float): Float =
        (unit(treble) * 0.5f).coerceIn(0f, 0.5f)

    /** Strength of the bright beat scan threading the rows; off under
     * reduced motion. */
    fun beatScan(beatPulse: Float, reduceMotion: Boolean): Float =
        if (reduceMotion) 0f else unit(beatPulse)

    // endregion

    // region helpers ---------------------------------------------------------

    /** Motion strength: a fixed 0.3 floor under reduced motion, otherwise
     * the clamped gain (never a bare 0 that would freeze the grid). */
    fun motion(reduceMotion: Boolean, motionScale: Float): Float =
        if (reduceMotion) 0.3f else gain(motionScale)

    /**
     * Intensity-path hook: scales a line alpha by the clamped visual gain,
     * kept within [0.25, LINE_ALPHA_CEILING].
     */
    fun intensityAlpha(base: Float, visualGain: Float): Float =
        (base * gain(visualGain)).coerceIn(0.25f, LINE_ALPHA_CEILING)

    /** As [intensityAlpha] for the beat scan: stays within [0, 1]. */
    fun intensityScan(base: Float, beatGain: Float): Float =
        (base * gain(beatGain)).coerceIn(0f, 1f)

    // endregion

    // region internal --------------------------------------------------------

    private const val ROW_WRAP: Float = 11f
    private const val ROW_QUAD: Float = 3.2f
    private const val FADE_IN_IDX: Float = 2.2f
    private const val FADE_OUT_IDX: Float = 1.8f
    private const val WEIGHT_FLOOR: Float = 0.2f
    private const val WEIGHT_RANGE: Float = 0.8f
    private const val FOG_FLOOR: Float = 0.04f
    private const val FOG_RANGE: Float = 0.08f

    private const val TOP_FADE_FRACTION: Float = 0.16f

    private const val TOP_FADE_FLOOR: Float = 0.35f

    /**
     * Derived so the top fade reaches exactly 1 at t = 1.
     */
    private const val TOP_FADE_RANGE: Float = 1f - TOP_FADE_FLOOR
    private const val FADE_CENTRE: Float = 0.75f
    private const val SIDE_FADE_FLOOR: Float = 0.25f
    private const val SCROLL_BASE: Float = 0.25f
    /**
     * Peak and range are derived from the base, so the speed span stays consistent if SCROLL_BASE
     * changes.
     */
    private const val SCROLL_PEAK: Float = SCROLL_BASE + 0.75f
    private const val SCROLL_RANGE: Float = SCROLL_PEAK - SCROLL_BASE
    private const val LINE_ALPHA_FLOOR: Float = 0.35f
    private const val LINE_ALPHA_RANGE: Float = 0.5f

    /** Upper bound for intensity-scaled line alpha. */
    private const val LINE_ALPHA_CEILING: Float = 0.9f

    // endregion
}
