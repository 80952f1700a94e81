package net.torlazo.radio.playback.nowplaying

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Holder / coordinator that owns the now-playing timing behavior on top of the
 * pure [NowPlayingReducer]:
 *
 * - injectable [clock] drives [tick] (confirmation + stale expiry)
 * - optional [scope] enables an in-process **scheduled expiry timer** that fires
 *   when the next deadline (pending expiry, or track expiry) elapses — even if
 *   no further event arrives
 * - explicit [cancelPendingExpiry] cancels any armed timer
 *
 * Without a [scope] the holder stays fully synchronous; callers drive [tick]
 * directly. When [scope] is supplied the timer reschedules after every state
 * change and is cancelled on [cancelPendingExpiry].
 */
class NowPlayingStateHolder(
    private val clock: Clock = SystemClock,
    private val scope: CoroutineScope? = null,
) {
    /**
     * The first snapshot is stamped with the injected clock, so its times match the later timing
     * checks.
     */
    private val _state = MutableStateFlow(NowPlayingState.initial(clock.nowMs()))
    val state: StateFlow<NowPlayingState> = _state.asStateFlow()

    /** Convenience: the metadata currently shown to the user. */
    val current: NowPlayingMetadata get() = _state.value.metadata

    private var expiryJob: Job? = null
    /** Bumped on every change so a sleeping timer can never clear a newer state. */
    private var expiryGeneration: Long = 0L

    fun onStationChanged(stationId: String?, stationName: String?) {
        _state.value = NowPlayingReducer.onStationChanged(
            previous = _state.value,
            stationId = stationId,
            stationName = stationName,
            nowMs = clock.nowMs(),
        )
        rescheduleExpiry()
    }

    /**
     * Submit raw metadata from any source. [stationId]/[stationName] should be
     * the station the event was authored for.
     */
    fun submitRaw(
        stationId: String?,
        stationName: String?,
        stationCountryOrCode: String?,
        rawDisplay: String?,
        rawTitle: String?,
        rawArtist: String?,
        source: NowPlayingSource = NowPlayingSource.ICY,
    ): NowPlayingOutcome {
        val next = NowPlayingReducer.onRawMetadata(
            previous = _state.value,
            stationId = stationId,
            stationName = stationName,
            stationCountryOrCode = stationCountryOrCode,
            rawDisplay = rawDisplay,
            rawTitle = rawTitle,
            rawArtist = rawArtist,
            source = source,
            nowMs = clock.nowMs(),
        )
        _state.value = next
        rescheduleExpiry()
        return next.lastOutcome
    }

    /**
     * Drive time-based transitions (confirmation + stale expiry). Re-arms
     * the scheduled timer for the next deadline when the state changed.
     */
    fun tick(): NowPlayingOutcome {
        val next = NowPlayingReducer.onTick(_state.value, clock.nowMs())
        val outcome = next.lastOutcome
        // An identity check, not equality: state is republished and the timer re-armed only when
        // the reducer returns a different instance.
        if (next !== _state.value) {
            _state.value = next
            rescheduleExpiry()
        }
        return outcome
    }

    /**
     * Cancel any pending expiry timer; a timer already sleeping is invalidated
     * by the generation bump.
     */
    fun cancelPendingExpiry() {
        // Bump before cancelling: cancellation is cooperative, so a timer already past its delay
        // is stopped by the generation mismatch instead.
        expiryGeneration++
        expiryJob?.cancel()
        expiryJob = null
    }

    // ------------------------------------------------------------------
    // Scheduled expiry timer
    // ------------------------------------------------------------------

    /** Next deadline for the current state, or null if no time-based event is pending. */
    private fun nextDeadlineMs(state: NowPlayingState): Long? {
        val pending = state.pendingSince
        // Pending titles expire after 10 s, track-like metadata after 30 min.
        if (pending != null) return pending + 10_000L
        // A track received at 0 ms expires at 1,800,000 ms (30 min). A pending title takes
        // priority over this deadline.
        if (state.metadata.isTrackLike) return state.metadata.receivedAtMs + 1_800_000L
        return null
    }

    private fun rescheduleExpiry() {
        // Without a scope no timer is ever armed, and callers must call tick themselves.
        val s = scope ?: return
        // Every reschedule invalidates any timer armed earlier, even when no new deadline follows.
        expiryGeneration++
        val myGeneration = expiryGeneration
        expiryJob?.cancel()
        expiryJob = null

        val deadline = nextDeadlineMs(_state.value) ?: return
        // A deadline already passed gives 0, so the job runs onTick at once. For example, pending
        // since 5,000 ms with now at 12,000 ms gives a deadline of 15,000 ms and a delay of 3,000
        // ms.
        val delayMs = (deadline - clock.nowMs()).coerceAtLeast(0L)
        expiryJob = s.launch {
            if (delayMs > 0L) delay(delayMs)
            // A newer state superseded this deadline; bail without touching state.
            if (!isActive || myGeneration != expiryGeneration) return@launch
            val before = _state.value
            val after = NowPlayingReducer.onTick(before, clock.nowMs())
            // Cleared before any re-arm, so hasScheduledExpiry is false once this timer has fired.
            expiryJob = null
            if (after !== before) {
                _state.value = after
                // Re-arm for follow-up deadlines on the next generation check.
                if (myGeneration == expiryGeneration) rescheduleExpiry()
            }
        }
    }

    /** Test/diagnostic hook: true while a scheduled timer is armed. */
    internal fun hasScheduledExpiry(): Boolean = expiryJob.let { it != null && it.isActive }
}
