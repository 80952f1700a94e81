package net.torlazo.radio.tv.visualizer

/**
 * Cross-fade bookkeeping for [TvVisualizerHost].
 *
 * `toId` is the authoritative preset (changed the instant the user picks one),
 * `fromId` is what is still being blended away, and `startedAtMs` non-null
 * means a transition is in flight. Rapid selections replace this state —
 * superseding the target — instead of cancelling the animation.
 */
internal data class TvTransitionState(
    val fromId: String,
    val toId: String,
    val kind: TransitionKind,
    val startedAtMs: Long?,
) {
    /**
     * A non-null start with equal ids does not count as animating, and tick settles such a state.
     */
    val isAnimating: Boolean get() = startedAtMs != null && fromId != toId

    val selectedId: String get() = toId

    companion object {
        /**
         * kind is not read while settled, because isAnimating is false whenever startedAtMs is
         * null.
         */
        fun settled(id: String) =
            TvTransitionState(id, id, TransitionKind.CROSSFADE, null)
    }
}
