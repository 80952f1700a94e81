package net.torlazo.radio.tv.visualizer

/**
 * Pure state transitions for [TvVisualizerHost] — sits between the
 * authoritative preset id and the pixels so rapid selections can't cancel a
 * crossfade mid-mount.
 *
 *  - [request] re-targets an in-flight animation towards a new preset from the
 *    truly-visible preset (never the half-faded in-between one).
 *  - [mountedIds] gives the preset ids that must stay mounted on a view host;
 *    a DARK_FADE mounts only one at a time.
 */
internal object TvTransitionController {

    fun request(current: TvTransitionState, targetId: String, nowMs: Long): TvTransitionState {
        // Re-selecting the current target, settled or in flight, is a no-op and returns the same instance.
        if (targetId == current.toId) return current
        // Re-target from what is actually on screen, not the transition target.
        val visibleNow = if (current.isAnimating) current.fromId else current.toId
        // Picking the preset that is still visible mid-animation settles on it at once, with no
        // reverse fade.
        if (visibleNow == targetId) return TvTransitionState.settled(targetId)
        // The new animation restarts its clock at nowMs. A retarget therefore always runs the full
        // DURATION_MS from the visible preset.
        return TvTransitionState(
            fromId = visibleNow,
            toId = targetId,
            kind = TvPresetTransition.plan(visibleNow, targetId),
            startedAtMs = nowMs,
        )
    }

    /** Resolve a finished animation; unchanged while it is still running. */
    fun tick(current: TvTransitionState, nowMs: Long): TvTransitionState {
        // A state without a start time is already settled and passes through unchanged.
        val started = current.startedAtMs ?: return current
        // A start time with fromId equal to toId is normalised into a settled state.
        if (!current.isAnimating) return TvTransitionState.settled(current.toId)
        return if (TvPresetTransition.isComplete(nowMs - started)) {
            TvTransitionState.settled(current.toId)
        } else {
            current
        }
    }

    /** Preset ids to keep mounted for this state (CROSSFADE: both; DARK_FADE: one). */
    fun mountedIds(state: TvTransitionState, nowMs: Long): List<String> {
        if (!state.isAnimating) return listOf(state.toId)
        // isAnimating guarantees startedAtMs is non-null, so the fallback only satisfies the
        // nullable type.
        val elapsed = nowMs - (state.startedAtMs ?: nowMs)
        return when (state.kind) {
            TransitionKind.CROSSFADE -> listOf(state.fromId, state.toId)
            // DARK_FADE mounts `from` for the first 500 ms and `to` afterwards. The swap happens
            // while the cover is fully black.
            TransitionKind.DARK_FADE ->
                if (TvPresetTransition.darkFadeSwapDue(elapsed)) listOf(state.toId) else listOf(state.fromId)
        }
    }
}
