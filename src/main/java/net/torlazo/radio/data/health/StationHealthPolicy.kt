package net.torlazo.radio.data.health

/**
 * Pure reducer that turns station observations into health records, and pure time-decay helpers
 * that return a station's effective state for use-time.
 */
object StationHealthPolicy {
    const val SUSPECT_AFTER_PERMANENT_FAILURES = 1
    const val LIKELY_DEAD_AFTER_PERMANENT_FAILURES = 3
    const val SUSPECT_TTL_MS = 24 * 60 * 60 * 1000L        // suspect/unsupported expire to unknown after 24h
    const val LIKELY_DEAD_TTL_MS = 3 * 24 * 60 * 60 * 1000L // likely_dead expires to suspect after 72h
    const val HEALTHY_TTL_MS = 7 * 24 * 60 * 60 * 1000L     // healthy expires to unknown after 7 days

    /** Apply one observation to the previous record (or null if the station is unseen). */
    fun apply(prev: StationHealthRecord?, obs: StationHealthObservation): StationHealthRecord {
        val base = prev ?: StationHealthRecord(
            stationId = obs.stationId,
            state = StationHealthState.UNKNOWN,
            lastResult = StationHealthResult.UNKNOWN,
            lastObservedAtMs = 0L,
            permanentFailureStreak = 0,
            lastSuccessAtMs = 0L,
        )
        return when (obs.result) {
            // A single success clears any prior failure streak.
            StationHealthResult.SUCCESS -> base.copy(
                state = StationHealthState.HEALTHY,
                lastResult = StationHealthResult.SUCCESS,
                lastObservedAtMs = obs.observedAtMs,
                permanentFailureStreak = 0,
                lastSuccessAtMs = obs.observedAtMs,
            )

            StationHealthResult.PERMANENT_FAILURE -> {
                // The streak is reset only by SUCCESS, so transient or unknown results in between
                // still count toward it. With the current constants, the first permanent failure
                // gives SUSPECT and the third gives LIKELY_DEAD.
                val streak = base.permanentFailureStreak + 1
                base.copy(
                    state = when {
                        streak >= LIKELY_DEAD_AFTER_PERMANENT_FAILURES -> StationHealthState.LIKELY_DEAD
                        streak >= SUSPECT_AFTER_PERMANENT_FAILURES -> StationHealthState.SUSPECT
                        else -> base.state
                    },
                    lastResult = StationHealthResult.PERMANENT_FAILURE,
                    lastObservedAtMs = obs.observedAtMs,
                    permanentFailureStreak = streak,
                )
            }

            // The streak is kept here, so a later permanent failure continues the earlier count.
            StationHealthResult.UNSUPPORTED -> base.copy(
                state = StationHealthState.UNSUPPORTED,
                lastResult = StationHealthResult.UNSUPPORTED,
                lastObservedAtMs = obs.observedAtMs,
            )

            // Transient failures and unknown results keep the current state and streak.
            StationHealthResult.TRANSIENT_FAILURE,
            StationHealthResult.UNKNOWN -> base.copy(
                lastResult = obs.result,
                lastObservedAtMs = obs.observedAtMs,
            )
        }
    }

    /** The state a station actually has at [nowMs], after time-decay. Null record -> UNKNOWN. */
    fun effectiveState(record: StationHealthRecord?, nowMs: Long): StationHealthState {
        if (record == null) return StationHealthState.UNKNOWN
        // Every observation refreshes lastObservedAtMs, including transient ones, so any new
        // result restarts the decay clock. A clock behind the record gives a negative age and
        // keeps the stored state.
        val age = nowMs - record.lastObservedAtMs
        return when (record.state) {
            StationHealthState.HEALTHY ->
                if (age > HEALTHY_TTL_MS) StationHealthState.UNKNOWN else StationHealthState.HEALTHY
            StationHealthState.UNKNOWN -> StationHealthState.UNKNOWN
            StationHealthState.SUSPECT ->
                if (age > SUSPECT_TTL_MS) StationHealthState.UNKNOWN else StationHealthState.SUSPECT
            // This decays one step, not two: at 80h it returns SUSPECT even though the age is past
            // SUSPECT_TTL_MS too.
            StationHealthState.LIKELY_DEAD ->
                if (age > LIKELY_DEAD_TTL_MS) StationHealthState.SUSPECT else StationHealthState.LIKELY_DEAD
            StationHealthState.UNSUPPORTED ->
                // Reuse SUSPECT_TTL_MS for unsupported decay.
                if (age > SUSPECT_TTL_MS) StationHealthState.UNKNOWN else StationHealthState.UNSUPPORTED
        }
    }
}
