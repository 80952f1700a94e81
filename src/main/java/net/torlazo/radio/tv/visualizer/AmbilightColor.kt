package net.torlazo.radio.tv.visualizer

/**
 * Pure math for the ambilight colour flow (no Android / Compose deps): time-constant band
 * smoothing, spectral tilt, beat-driven phase advance, HSL conversion + a seam-safe morph, and the
 * band-share helpers. Everything here is deterministic and frame-rate independent (driven by the
 * elapsed time passed in, never by the visual frame rate).
 */
object AmbilightColor {

    // ── Default smoothing time constants (milliseconds). ─────────────────────────────────────────────

    /** Bass band response (symmetric smoothing). */
    const val BASS_RESPONSE_MS = 260f

    /** Mids band response. */
    const val MIDS_RESPONSE_MS = 190f

    /** Treble band response. */
    const val TREBLE_RESPONSE_MS = 140f

    /** Overall-energy response. */
    const val ENERGY_RESPONSE_MS = 420f

    /** Palette phase response. */
    const val PHASE_RESPONSE_MS = 900f

    /** Asymmetric attack/release time constants — see [smoothAR]. */
    const val BASS_ATTACK_MS = 110f
    const val BASS_RELEASE_MS = 400f
    const val MIDS_ATTACK_MS = 90f
    const val MIDS_RELEASE_MS = 300f
    const val TREBLE_ATTACK_MS = 65f
    const val TREBLE_RELEASE_MS = 220f
    const val ENERGY_ATTACK_MS = 160f
    const val ENERGY_RELEASE_MS = 600f

    // ── Phase / hue tunables. ────────────────────────────────────────────────────────────────────────

    /** Base palette drift, in full hue-walks per second, before audio adds anything. Deliberately slow. */
    const val DRIFT_REVS_PER_SEC = 0.017f

    /** How hard the beat kick pushes the phase on top of the drift. */
    const val BEAT_PHASE_KICK = 0.06f

    /** Maximum hue offset (degrees) from spectral tilt, at full bass vs full treble (or vice versa). */
    const val HUE_SHIFT_MAX_DEG = 30f

    /** Maximum hue shift (degrees) from the treble-vs-bass share difference; see [spectralHueShift]. */
    const val HUE_SHIFT_DOMINANCE_DEG = 35f

    /** Saturation clamp — never fully grey, never neon. */
    const val SAT_MIN = 0.14f
    const val SAT_MAX = 0.96f

    /** Lightness cap for TV viewing. */
    const val TV_MAX_L = 0.80f

    /** A lightness floor so a silent interlude never goes fully black. */
    const val TV_MIN_L = 0.14f

    // ── Primitives ───────────────────────────────────────────────────────────────────────────────────

    private fun finite(v: Float): Float = if (v.isNaN() || v.isInfinite()) 0f else v

    private fun unit(v: Float): Float = finite(v).coerceIn(0f, 1f)

    private fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /**
     * Converts a smoothing time constant into a per-second rate, clamped to [1.5, 40]. A NaN or
     * sub-millisecond [responseMs] is treated as 1 ms.
     */
    fun responseRate(responseMs: Float): Float {
        // The floor of 1.5/s binds for any constant above about 667 ms. PHASE_RESPONSE_MS (900)
        // gives 1.11 but is raised to 1.5, and constants under 25 ms all saturate at 40/s.
        val safe = if (responseMs.isNaN() || responseMs < 1f) 1f else responseMs
        return (1000f / safe).coerceIn(1.5f, 40f)
    }

    /** Frame-rate-independent exponential smoothing toward [target]; [dt] is the elapsed seconds since last frame. */
    fun smoothBand(current: Float, target: Float, responseMs: Float, dt: Float): Float {
        val rate = responseRate(responseMs)
        val safeDt = if (dt.isNaN() || dt < 0f) 0f else dt
        // This is an exact exponential step. Bass at 260 ms (3.85/s) with dt 0.016
        // closes about 6% of the gap per frame. A long dt approaches the target without overshoot,
        // and a NaN or negative dt freezes the value.
        val k = (1f - kotlin.math.exp(-rate * safeDt)).coerceIn(0f, 1f)
        return finite(current + (finite(target) - finite(current)) * k)
    }

    /**
     * Trebleness in [-1, 1]: negative when bass dominates, positive when treble dominates. Uses relative
     * shares so it's robust to mic gain / overall loudness differences.
     */
    fun spectralTilt(bass: Float, mids: Float, treble: Float): Float {
        val b = unit(bass)
        val m = unit(mids)
        val t = unit(treble)
        val sum = b + m + t
        // Near-silence returns neutral tilt instead of dividing by a vanishing sum.
        if (sum < 1e-4f) return 0f
        return (((t - b) / sum)).coerceIn(-1f, 1f)
    }

    /**
     * The amount to add to the palette phase for one frame. [mids]/[treble]/[beatKick] are the
     * already-smoothed band values in [0,1]; [dt] is the elapsed seconds. Never negative, so the phase
     * only ever advances.
     */
    fun phaseAdvance(dt: Float, mids: Float, treble: Float, beatKick: Float, reduceMotion: Boolean): Float {
        val safeDt = if (dt.isNaN() || dt.isInfinite() || dt < 0f) 0f else dt.coerceAtMost(0.1f) // clamp a stalled frame so the phase never leaps
        val intensity = if (reduceMotion) 0.25f else 1f
        val drift = DRIFT_REVS_PER_SEC
        val midsPush = unit(mids) * 0.05f * intensity
        val trebleJitter = unit(treble) * 0.02f * intensity
        val kick = if (reduceMotion) 0f else BEAT_PHASE_KICK * unit(beatKick)
        // The kick term is scaled by 6, so a full kick adds 0.36 turns/s against 0.017 for drift
        // alone. At the 0.1 s dt cap, one frame advances at most about 0.045 turns. Reduce motion
        // drops the kick and quarters mids/treble but keeps drift.
        return (drift + midsPush + trebleJitter) * safeDt + kick * safeDt * 6f
    }

    // ── HSL / RGB ────────────────────────────────────────────────────────────────────────────────────

    // Channel extractors for an ARGB int, each in [0,1].
    private fun r8(argb: Int): Float = ((argb shr 16) and 0xFF) / 255f
    private fun g8(argb: Int): Float = ((argb shr 8) and 0xFF) / 255f
    private fun b8(argb: Int): Float = (argb and 0xFF) / 255f

    /** Writes `[h, s, l]` into [out] at [off] (each in [0,1]). Allocation-free — the caller owns [out]. */
    fun rgbToHsl(r: Float, g: Float, b: Float, out: FloatArray, off: Int = 0) {
        val rr = r.coerceIn(0f, 1f); val gg = g.coerceIn(0f, 1f); val bb = b.coerceIn(0f, 1f)
        val mx = maxOf(rr, gg, bb); val mn = minOf(rr, gg, bb)
        val l = (mx + mn) / 2f
        val d = mx - mn
        var h = 0f
        var s = 0f
        // Below this spread the colour is treated as grey, with hue and saturation left at 0.
        if (d > 1e-5f) {
            s = d / (if (l > 0.5f) 2f - mx - mn else mx + mn)
            // mx is always one of rr/gg/bb, so a branch always matches. Ties resolve to red first,
            // then green.
            h = when (mx) {
                // Adding 6 keeps a red-max hue non-negative when blue exceeds green.
                rr -> ((gg - bb) / d) + (if (gg < bb) 6f else 0f)
                gg -> ((bb - rr) / d) + 2f
                else -> ((rr - gg) / d) + 4f
            } / 6f
        }
        out[off] = h; out[off + 1] = s.coerceIn(0f, 1f); out[off + 2] = l.coerceIn(0f, 1f)
    }

    private fun hue2rgb(p: Float, q: Float, tIn: Float): Float {
        var t = tIn
        // One wrap is enough because hslToArgb only passes h in [0,1) offset by ±1/3.
        if (t < 0f) t += 1f
        if (t > 1f) t -= 1f
        return when {
            t < 1f / 6f -> p + (q - p) * 6f * t
            t < 1f / 2f -> q
            t < 2f / 3f -> p + (q - p) * (2f / 3f - t) * 6f
            else -> p
        }
    }

    /** HSL ([0,1] each) to an opaque ARGB int. */
    fun hslToArgb(hIn: Float, s: Float, l: Float): Int {
        // floor also wraps negative hues, e.g. -0.25 becomes 0.75, so morph may hand over hues
        // outside [0,1).
        val h = hIn - kotlin.math.floor(hIn) // wrap into [0,1)
        val ll = l.coerceIn(0f, 1f); val ss = s.coerceIn(0f, 1f)
        val r: Float; val g: Float; val b: Float
        if (ss < 1e-5f) {
            r = ll; g = ll; b = ll
        } else {
            val q = if (ll < 0.5f) ll * (1f + ss) else ll + ss - ll * ss
            val p = 2f * ll - q
            r = hue2rgb(p, q, h + 1f / 3f)
            g = hue2rgb(p, q, h)
            b = hue2rgb(p, q, h - 1f / 3f)
        }
        // Adding 0.5 rounds to nearest, and clamping first keeps each channel within 0..255.
        val ri = (r.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        val gi = (g.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        val bi = (b.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return (0xFF shl 24) or (ri shl 16) or (gi shl 8) or bi
    }

    /**
     * Morphs [c0argb] toward [c1argb] by [amount] (0 = c0, 1 = c1), interpolating in HSL with the
     * **shortest hue path** — so a near-seam pair (e.g. a purple whose hue wraps past red) never "spins
     * the wrong way around the rainbow". [satScale] scales the blended saturation (clamped to 0.3..1.3,
     * NaN = 1) and [hueShiftDeg] (clamped to ±65°) offsets the hue. Writes through [scratch]
     * (length >= 6) to stay allocation-free; returns the blended ARGB.
     */
    fun morph(c0argb: Int, c1argb: Int, amount: Float, satScale: Float, hueShiftDeg: Float, scratch: FloatArray): Int {
        val t = unit(amount)
        rgbToHsl(r8(c0argb), g8(c0argb), b8(c0argb), scratch, 0)
        rgbToHsl(r8(c1argb), g8(c1argb), b8(c1argb), scratch, 3)
        // Shortest-path hue lerp:
        var dh = scratch[3] - scratch[0]
        // Example: hue 0.95 toward 0.05 gives dh -0.9, folded to +0.1, so the path crosses the
        // seam. h can then exceed 1, and hslToArgb wraps it.
        if (dh > 0.5f) dh -= 1f
        if (dh < -0.5f) dh += 1f
        var h = scratch[0] + dh * t
        // SAT_MIN applies even when both inputs are grey, so grey pairs come out tinted at hue 0.
        val s = (lerp(scratch[1], scratch[4], t) * satScale.let { if (it.isNaN()) 1f else it.coerceIn(0.3f, 1.3f) }).coerceIn(SAT_MIN, SAT_MAX)
        // Pure black or white inputs are pulled to the 0.14..0.80 lightness band.
        val l = lerp(scratch[2], scratch[5], t).coerceIn(TV_MIN_L, TV_MAX_L)
        val cap = 65f
        // The cap of 65° is about 0.18 of a turn. It is applied after the lerp, so the shift is
        // not interpolated.
        h += hueShiftDeg.coerceIn(-cap, cap) / 360f
        return hslToArgb(h, s, l)
    }

    // ── Energy-dynamics helpers. ─────────────────────────────────────────────────────────────────────

    /**
     * Like [smoothBand], but picks the attack or release time constant based on direction: if [target]
     * is at or above [current], [attackMs] governs; if falling, [releaseMs] governs. Frame-rate
     * independent, same [dt] semantics as the rest of this object.
     */
    fun smoothAR(current: Float, target: Float, attackMs: Float, releaseMs: Float, dt: Float): Float {
        // When target equals current the gap is zero, so choosing attack there changes nothing.
        val ms = if (finite(target) >= finite(current)) attackMs else releaseMs
        return smoothBand(current, target, ms, dt)
    }

    /**
     * Splits the three ([unit]-clamped) bands into fractional "share" weights written into the
     * 3-element [out] array (indices 0=bass, 1=mids, 2=treble). The shares sum to 1 (or ~1/3 each when
     * everything is silent), so they depend on the balance between bands rather than absolute loudness.
     */
    fun bandShares(bass: Float, mids: Float, treble: Float, out: FloatArray) {
        val b = unit(bass); val m = unit(mids); val t = unit(treble)
        val s = b + m + t
        // The fallback shares sum to exactly 1, with the extra 0.001 given to bass.
        if (s < 1e-4f) { out[0] = 0.334f; out[1] = 0.333f; out[2] = 0.333f; return }
        out[0] = b / s; out[1] = m / s; out[2] = t / s
    }

    /**
     * How lopsided the current band balance is, on a 0..1 scale: the largest share's distance from the
     * balanced baseline (~1/3), scaled so 0 = balanced / silent and 1 = one band holds the whole
     * spectrum. Missing entries in [shares] count as 0.
     */
    fun spectralDominance(shares: FloatArray): Float {
        val top = maxOf(shares.getOrElse(0) { 0f }, shares.getOrElse(1) { 0f }, shares.getOrElse(2) { 0f })
        // Example: shares 0.6/0.3/0.1 give (0.6 - 0.334) / 0.666 ≈ 0.40.
        return ((top - 0.334f) / 0.666f).coerceIn(0f, 1f)
    }

    /**
     * The per-frame hue shift (degrees) from the treble-vs-bass share difference: positive when treble
     * outweighs bass, negative when bass does, clamped to ±[HUE_SHIFT_DOMINANCE_DEG]. Missing entries
     * in [shares] fall back to the balanced share.
     */
    fun spectralHueShift(shares: FloatArray): Float {
        val bassShare = shares.getOrElse(0) { 0.334f }
        val trebleShare = shares.getOrElse(2) { 0.333f }
        // Example: treble 0.5 and bass 0.25 give 0.25 × 70 = 17.5°. The clamp is reached once the
        // difference is 0.5 or more.
        return ((trebleShare - bassShare) * 2f * HUE_SHIFT_DOMINANCE_DEG)
            .coerceIn(-HUE_SHIFT_DOMINANCE_DEG, HUE_SHIFT_DOMINANCE_DEG)
    }

    /**
     * Dynamic saturation scale: rises above the 0.48 baseline as [energy], spectral [dominance] and
     * transient [beatAmp] rise, clamped to 0.45..1.18.
     */
    fun dynamicSaturation(energy: Float, dominance: Float, beatAmp: Float): Float {
        val e = unit(energy); val d = unit(dominance); val b = unit(beatAmp)
        // Inputs are unit-clamped, so the result stays within 0.48..1.17 before the clamp.
        return (0.48f + e * 0.4f + d * 0.15f + b * 0.14f).coerceIn(0.45f, 1.18f)
    }

    /**
     * Maps a band's loudness ([bandLevel], 0..1) and its share of the whole spectrum ([share], 0..1)
     * to a blend amount (0..1). Loudness is shaped with a smoothstep ease so quiet bands only faintly
     * contribute, and a larger share scales the result up.
     */
    fun morphAmount(bandLevel: Float, share: Float): Float {
        val x = unit(bandLevel)
        // Smoothstep maps 0.25 to 0.156 and 0.8 to 0.896. The share factor runs 0.55..1.65, so a
        // full band saturates at 1 once its share is about 0.41.
        val eased = x * x * (3f - 2f * x)
        return (eased * (0.55f + unit(share) * 1.1f)).coerceIn(0f, 1f)
    }

    /** Wraps a hue in degrees to [0,360); NaN or infinite input gives 0. */
    fun wrapHueDeg(h: Float): Float {
        if (h.isNaN() || h.isInfinite()) return 0f
        // Kotlin % keeps the dividend's sign, so -30 gives -30, which is lifted to 330.
        val m = h % 360f
        return if (m < 0f) m + 360f else m
    }

    /** Shortest angular separation between two hues, in [0, 180]. */
    fun hueSeparationDeg(a: Float, b: Float): Float {
        // Example: 350 and 10 differ by 340, which folds to 20.
        val d = kotlin.math.abs(wrapHueDeg(a) - wrapHueDeg(b)) % 360f
        return if (d > 180f) 360f - d else d
    }

    /**
     * Steps [current] toward [target] by at most [maxStepDeg] degrees, always taking the shorter way
     * around the hue circle. A NaN or negative step means no movement. The result is wrapped to [0,360).
     */
    fun approachHueDeg(current: Float, target: Float, maxStepDeg: Float): Float {
        val c = wrapHueDeg(current)
        val t = wrapHueDeg(target)
        var d = t - c
        // The wrapped difference lies in (-360, 360). For example, 350 toward 10 gives -340, which
        // folds to +20.
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        val step = if (maxStepDeg.isNaN() || maxStepDeg < 0f) 0f else maxStepDeg
        val clamped = d.coerceIn(-step, step)
        return wrapHueDeg(c + clamped)
    }

    /**
     * Normalized weighted blend of three colours: [a]*[wa] + [b]*[wb] + [c]*[wc], with negative weights
     * treated as 0 and the weights renormalized to sum 1. The denominator is floored at 1e-4, so all-zero
     * weights give opaque black rather than dividing by zero.
     */
    fun blendArgb(a: Int, b: Int, c: Int, wa: Float, wb: Float, wc: Float): Int {
        val pa = wa.coerceAtLeast(0f); val pb = wb.coerceAtLeast(0f); val pc = wc.coerceAtLeast(0f)
        // When the weights sum to less than 1e-4 they are not scaled up to 1, so the result
        // darkens toward black.
        val total = (pa + pb + pc).coerceAtLeast(1e-4f)
        val na = pa / total; val nb = pb / total; val nc = pc / total
        // Mixing per RGB channel means opposing hues average toward grey. Equal red and cyan give
        // roughly mid-grey.
        val r = (r8(a) * na + r8(b) * nb + r8(c) * nc).coerceIn(0f, 1f)
        val g = (g8(a) * na + g8(b) * nb + g8(c) * nc).coerceIn(0f, 1f)
        val bb = (b8(a) * na + b8(b) * nb + b8(c) * nc).coerceIn(0f, 1f)
        val ri = (r * 255f + 0.5f).toInt()
        val gi = (g * 255f + 0.5f).toInt()
        val bi = (bb * 255f + 0.5f).toInt()
        return (0xFF shl 24) or (ri shl 16) or (gi shl 8) or bi
    }

    // ── Perimeter lobes. ─────────────────────────────────────────────────────────────────────────────

    /**
     * Raised-cosine lobe weight for perimeter position [t] around a lobe centred at [centreT], both in
     * perimeter turns (wrapping at 1): 1 at the centre, falling smoothly to 0 half a turn away.
     */
    fun perimeterLobe(t: Float, centreT: Float): Float {
        // abs covers the negative remainder. Example: t 0.9 and centre 0.1 give 0.8, folded to
        // 0.2, so x = 0.4 and the weight is about 0.65.
        var d = kotlin.math.abs((finite(t) - finite(centreT)) % 1f)
        if (d > 0.5f) d = 1f - d
        // Normalised wrapped distance: 0 at centre, 1 half a turn away.
        val x = (d / 0.5f).coerceIn(0f, 1f)
        // Raised-cosine falloff so the lobe has no hard edge.
        return (0.5f + 0.5f * kotlin.math.cos(Math.PI.toFloat() * x)).coerceIn(0f, 1f)
    }
}
