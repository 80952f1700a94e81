package net.torlazo.radio.playback.recovery

import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.torlazo.radio.data.model.StationStreamEndpoint
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnostics
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Supervises recovery of a live stream after player errors, stalls, confirmed silence and
 * network loss, including per-station endpoint failover. All platform access is injected
 * via lambdas.
 *
 * Retry delays come from [StreamRecoveryPolicy] and timers are delay-based coroutines.
 * A generation counter, bumped on user stop and genuine station change, makes stale
 * timers and retries give up.
 */
class StreamRecoveryController(
    private val scope: CoroutineScope,
    private val reconnect: () -> Unit,
    private val isLocalActive: () -> Boolean,
    private val isPlaybackExpected: () -> Boolean,
    private val currentMediaId: () -> String?,
    private val isSuppressed: () -> Boolean = { false },
    private val isOffline: () -> Boolean = { false },
    private val endpoints: () -> List<StationStreamEndpoint> = { emptyList() },
    private val currentEndpointId: () -> String? = { null },
    private val switchEndpoint: (StationStreamEndpoint) -> Unit = {},
    private val clock: Clock = SystemClock,
    private val rnd: () -> Double = { Math.random() },
    private val log: (String) -> Unit = {},
    private val health: EndpointHealthTracker = EndpointHealthTracker(clock),
    private val diagnostics: PlaybackDiagnostics = PlaybackDiagnostics.Noop,
) {
    private val _status = MutableStateFlow(PlaybackRecoveryState.Idle)
    val status: StateFlow<PlaybackRecoveryState> = _status.asStateFlow()

    private var reconnectJob: Job? = null
    private var stallJob: Job? = null
    private var stableJob: Job? = null

    // Bumped on user stop and genuine station change; delayed work re-checks it before running.
    private var generation: Long = 0
    private var attempt: Int = 0
    private var lastCategory: PlaybackFailureCategory? = null
    private var sessionLastCategory: PlaybackFailureCategory? = null
    // This selects CONNECTING versus RECONNECTING or WAITING_RETRY in emitted states.
    private var hasEverConnected: Boolean = false
    private var lastPlaybackState: Int = Player.STATE_IDLE

    // Per-station endpoint-failover state (cleared on a genuine media-item change).
    private var currentEndpointFailures: Int = 0
    // Endpoint ids tried in the current failover cycle. They are cleared on station change, user
    // retry and stable reset.
    private val attemptedInCycle = mutableSetOf<String>()

    // Set right before our own endpoint switch so onMediaItemChanged can tell it apart
    // from a genuine station change.
    private var expectOwnMediaItemTransition = false

    internal fun activeJobCount(): Int =
        listOf(reconnectJob, stallJob, stableJob).count { it?.isActive == true }

    internal fun currentAttempt(): Int = attempt
    internal fun currentGeneration(): Long = generation
    internal fun currentEndpointFailureCount(): Int = currentEndpointFailures
    internal fun attemptedEndpointsInCycle(): Set<String> = attemptedInCycle.toSet()
    internal fun endpointHealth(endpointId: String): EndpointHealth = health.healthOf(endpointId)
    // This returns the endpoint's priority, which is reported as endpointIndex. It is null for a
    // null or unknown id.
    private fun endpointIndexOf(id: String?): Int? =
        id?.let { cid -> endpoints().firstOrNull { it.id == cid } }?.priority

    /** Media item changed. Distinguishes our own endpoint switch from a genuine station change. */
    fun onMediaItemChanged(mediaId: String?) {
        // The flag is consumed by the first media-item change after it is set.
        if (expectOwnMediaItemTransition) {
            // We changed the item ourselves (endpoint failover) to reload the same station.
            // Keep endpoint failure counters, cycle history and health so further failover
            // keeps progressing.
            expectOwnMediaItemTransition = false
            return
        }
        // Genuine station/item change: the old station's failure state must not bleed into the
        // new station. The generation bump invalidates in-flight retries/watchdogs.
        generation++
        attempt = 0
        lastCategory = null
        sessionLastCategory = null
        hasEverConnected = false
        currentEndpointFailures = 0
        attemptedInCycle.clear()
        cancelReconnect(); cancelStall(); cancelStable()
        // A null media id means nothing is loaded, so the state goes to IDLE instead of
        // CONNECTING.
        if (mediaId == null) {
            emit(PlaybackRecoveryPhase.IDLE)
        } else {
            diagnostics.record(PlaybackDiagnosticEventType.STATION_CHANGED, mediaId, generation = generation)
            diagnostics.record(PlaybackDiagnosticEventType.CONNECTING, mediaId, generation = generation)
            emit(PlaybackRecoveryPhase.CONNECTING)
        }
    }

    fun onPlayerError(errorCode: Int, httpStatus: Int?, retryAfterMs: Long?, offline: Boolean) {
        // Errors are ignored unless local playback is active.
        if (!isLocalActive()) return
        val category = PlaybackFailureClassifier.classify(errorCode, httpStatus, offline)
        val immediate = EndpointFailoverPolicy.isImmediateFailoverEligible(category, httpStatus, offline)
        diagnostics.record(
            if (offline) PlaybackDiagnosticEventType.NETWORK_OFFLINE_FAILURE else PlaybackDiagnosticEventType.PLAYER_ERROR,
            currentMediaId(), generation = generation, endpointIndex = endpointIndexOf(currentEndpointId()),
            failureCategory = category, httpStatus = httpStatus, deviceOffline = offline, detailCode = errorCode,
        )
        requestRecovery(category, retryAfterMs, errorCode, httpStatus, offline, immediate)
    }

    fun onPlaybackStateChanged(playbackState: Int, playWhenReady: Boolean) {
        val prev = lastPlaybackState
        lastPlaybackState = playbackState
        when (playbackState) {
            Player.STATE_READY -> {
                cancelStall()
                if (playWhenReady) {
                    // READY is only recorded on transition into it, not on repeated READY
                    // callbacks.
                    if (prev != Player.STATE_READY) {
                        diagnostics.record(PlaybackDiagnosticEventType.READY, currentMediaId(),
                            generation = generation, playerState = playbackState, playWhenReady = true)
                    }
                    if (prev == Player.STATE_BUFFERING && sessionLastCategory == null) {
                        // A buffering episode that ended without a recorded failure category.
                        diagnostics.record(PlaybackDiagnosticEventType.BUFFERING_RECOVERED, currentMediaId(),
                            generation = generation)
                    }
                    // Both READY and isPlaying lead here; armStableReset ignores the second call
                    // while a reset is pending.
                    onHealthyPlaybackResumed(); armStableReset()
                }
            }
            Player.STATE_BUFFERING -> {
                if (playWhenReady && isPlaybackExpected() && !isSuppressed()) {
                    if (prev != Player.STATE_BUFFERING) {
                        diagnostics.record(PlaybackDiagnosticEventType.BUFFERING_STARTED, currentMediaId(),
                            generation = generation, endpointIndex = endpointIndexOf(currentEndpointId()),
                            playerState = playbackState, playWhenReady = playWhenReady)
                    }
                    armStallWatchdog()
                }
            }
            Player.STATE_ENDED -> { cancelStall(); cancelStable() }
            Player.STATE_IDLE -> { cancelStall(); cancelStable() }
            else -> Unit
        }
    }

    fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // Actual playback drops any pending retry or stall watchdog.
            cancelReconnect(); cancelStall()
            diagnostics.record(PlaybackDiagnosticEventType.PLAYING, currentMediaId(), generation = generation,
                playerState = Player.STATE_READY, playWhenReady = true)
            onHealthyPlaybackResumed(); armStableReset()
        }
    }

    private fun onHealthyPlaybackResumed() {
        // This is read before emit, since emitting IDLE changes isRecovering.
        val wasRecovering = _status.value.isRecovering
        hasEverConnected = true
        // Skipping an IDLE-to-IDLE emit avoids a redundant state update.
        if (_status.value.phase != PlaybackRecoveryPhase.IDLE) emit(PlaybackRecoveryPhase.IDLE)
        if (wasRecovering && sessionLastCategory != null) {
            diagnostics.record(PlaybackDiagnosticEventType.RECOVERY_SUCCEEDED, currentMediaId(), generation = generation)
        }
    }

    fun onPlaybackSuppressed(suppressed: Boolean) {
        // Unsuppressing does not re-arm the watchdog; the next BUFFERING event does.
        if (suppressed) cancelStall()
    }

    /** Explicit user stop: resets all recovery state and bumps the generation. */
    fun onUserStop() {
        generation++
        attempt = 0
        lastCategory = null
        sessionLastCategory = null
        hasEverConnected = false
        currentEndpointFailures = 0
        attemptedInCycle.clear()
        cancelAllJobs()
        diagnostics.record(PlaybackDiagnosticEventType.USER_STOP, currentMediaId(), generation = generation)
        emit(PlaybackRecoveryPhase.IDLE)
    }

    /** Explicit user pause: cancel everything, no retry. */
    fun onUserPauseIntent() {
        // Unlike onUserStop, pause keeps the generation, attempt counter and failover cycle.
        cancelReconnect(); cancelStall(); cancelStable()
        diagnostics.record(PlaybackDiagnosticEventType.USER_PAUSE, currentMediaId(), generation = generation)
        if (_status.value.phase != PlaybackRecoveryPhase.IDLE) emit(PlaybackRecoveryPhase.IDLE)
    }

    /**
     * Explicit user retry/resume. Cancels a pending reconnect/failover, then fails over
     * immediately to the healthy endpoint with the lowest priority value; if no endpoint is
     * available, the lowest-priority endpoint is chosen and its cooldown cleared. Falls back
     * to an immediate reconnect when there is nothing else to switch to.
     */
    fun onUserPlayOrRetry() {
        // A pending reconnect is cancelled even when the method returns early below.
        cancelReconnect()
        if (!isLocalActive() || currentMediaId() == null) return

        diagnostics.record(PlaybackDiagnosticEventType.USER_RETRY, currentMediaId(), generation = generation)
        val eps = endpoints()
        val curId = currentEndpointId()
        if (eps.size > 1 && curId != null) {
            // Prefer the lowest-priority healthy endpoint; if every endpoint is in cooldown,
            // pick the best one anyway.
            val target = eps.filter { health.isAvailable(it.id) }
                .minByOrNull { it.priority }
                ?: eps.minByOrNull { it.priority }?.also { health.clearCooldown(it.id) }
            // If the best endpoint is already the current one, this falls through to a plain
            // reconnect.
            if (target != null && target.id != curId) {
                // A user retry starts a fresh failover cycle that contains only the target.
                currentEndpointFailures = 0
                attemptedInCycle.clear()
                attemptedInCycle.add(target.id)
                // This is set before switching for the same reason as the scheduled failover, so
                // the reload keeps the new cycle state.
                expectOwnMediaItemTransition = true
                log("recovery: user retry -> failover $curId -> ${target.id} (station=${currentMediaId()} gen=$generation)")
                switchEndpoint(target)
                return
            }
        }
        log("recovery: user retry -> immediate reconnect (station=${currentMediaId()} gen=$generation)")
        reconnect()
    }

    /** Network came back: reconnect immediately if playback is still expected. */
    fun onNetworkAvailable() {
        val phase = _status.value.phase
        // Network events are ignored unless we are waiting for the network or a retry is pending.
        if (phase != PlaybackRecoveryPhase.WAITING_FOR_NETWORK && reconnectJob?.isActive != true) return
        if (!isPlaybackExpected() || currentMediaId() == null) return
        cancelReconnect()
        val g = generation
        // The generation is captured and re-checked inside the coroutine, since a stop or station
        // change may land before it runs.
        reconnectJob = scope.launch {
            if (g == generation && isPlaybackExpected() && currentMediaId() != null) {
                // A network-triggered reconnect counts as an attempt against the retry budget.
                attempt++
                log("recovery: network back -> immediate reconnect (attempt=$attempt gen=$g)")
                diagnostics.record(PlaybackDiagnosticEventType.NETWORK_RECOVERED, currentMediaId(), generation = g)
                emit(if (hasEverConnected) PlaybackRecoveryPhase.RECONNECTING else PlaybackRecoveryPhase.CONNECTING, lastCategory)
                reconnect()
            }
        }
    }

    /**
     * Playback is expected but silence was confirmed. Routed through the same recovery path
     * as [onPlayerError] and [armStallWatchdog], using the silence failure category.
     *
     * Skipped when playback is not expected, is suppressed, or a recovery is already scheduled.
     */
    fun onSilenceConfirmed() {
        if (!isPlaybackExpected() || isSuppressed()) return
        // Silence during a scheduled retry is ignored, matching the single-scheduler guard.
        if (reconnectJob?.isActive == true) return
        log("recovery: silence watchdog fired (station=${currentMediaId()} gen=$generation)")
        diagnostics.record(PlaybackDiagnosticEventType.SILENCE_CONFIRMED, currentMediaId(),
            generation = generation, endpointIndex = endpointIndexOf(currentEndpointId()))
        // isOffline() routes a silence seen while offline to WAITING_FOR_NETWORK instead of a
        // retry.
        requestRecovery(PlaybackFailureClassifier.silence(), null, null, null, isOffline(), false)
    }

    /** Cancel all pending jobs. The provided [scope] itself is not cancelled here. */
    fun release() { cancelAllJobs() }

    private fun requestRecovery(
        category: PlaybackFailureCategory,
        retryAfterMs: Long?,
        errorCode: Int? = null,
        httpStatus: Int? = null,
        offline: Boolean = false,
        immediateFailover: Boolean = false,
    ) {
        // Single-scheduler guard: a retry is already scheduled — ignore a duplicate recovery signal.
        if (reconnectJob?.isActive == true) {
            log("recovery: already scheduled, ignoring $category")
            return
        }
        // lastCategory is cleared by the stable reset. sessionLastCategory survives until stop or
        // station change and feeds lastFailureCategory.
        lastCategory = category
        sessionLastCategory = category
        // A pending stall watchdog would raise a second recovery, and a pending stable reset would
        // zero the attempt counter mid-recovery.
        cancelStall(); cancelStable()

        if (offline) {
            // Offline counts neither against the endpoint nor the retry budget:
            // wait for onNetworkAvailable instead of failing over.
            log("recovery: offline -> waiting for network (category=$category)")
            diagnostics.record(PlaybackDiagnosticEventType.WAITING_FOR_NETWORK, currentMediaId(),
                generation = generation, endpointIndex = endpointIndexOf(currentEndpointId()), failureCategory = category,
                deviceOffline = true)
            emit(PlaybackRecoveryPhase.WAITING_FOR_NETWORK, category)
            return
        }

        val eps = endpoints(); val curId = currentEndpointId()
        var target: StationStreamEndpoint? = null
        if (curId != null && eps.size > 1 && !offline) {
            // Endpoint failures and health are only tracked when the station has more than one
            // endpoint and a current endpoint id; single-endpoint stations only retry.
            currentEndpointFailures++
            // Count the failure against the current endpoint.
            health.recordFailure(curId, immediateFailover)
            attemptedInCycle.add(curId)
            // Fail over on an immediate-failover error or on the second failure of the current endpoint.
            if (immediateFailover || currentEndpointFailures >= 2) {
                // attemptedInCycle already contains the current endpoint, so the selector sees
                // every endpoint tried in this cycle.
                val picked = EndpointSelector.pick(eps, attemptedInCycle) { health.isAvailable(it) }
                // If the selector returns the current endpoint, there is no switch and this
                // becomes a plain retry.
                target = picked?.takeIf { it.id != curId }
            }
        }

        val autoRetry = StreamRecoveryPolicy.shouldAutoRetry(category, attempt)
        // Giving up needs both an exhausted retry policy and no failover target, so a
        // multi-endpoint station can still fail over after plain retries are used up.
        if (!autoRetry && target == null) {
            log("recovery: giving up ($category, attempts=$attempt, code=$errorCode, http=$httpStatus)")
            // The terminal diagnostic and state are emitted once; repeated failures while already
            // terminal stay silent.
            if (_status.value.phase != PlaybackRecoveryPhase.TERMINAL_ERROR) {
                diagnostics.record(PlaybackDiagnosticEventType.TERMINAL_ERROR, currentMediaId(),
                    generation = generation, endpointIndex = endpointIndexOf(curId), failureCategory = category,
                    recoveryAttempt = attempt, httpStatus = httpStatus, detailCode = errorCode)
                emit(PlaybackRecoveryPhase.TERMINAL_ERROR, category)
            }
            return
        }

        // The delay is computed for the upcoming attempt. From attempt 0, the first scheduled
        // retry is attempt 1.
        val next = attempt + 1
        val delayMs = StreamRecoveryPolicy.delayForAttemptMs(next, retryAfterMs, rnd())
        // This is the absolute time the retry fires, published as nextRetryAtMs. For example, now
        // = 10_000 and delayMs = 2_000 give 12_000.
        val at = clock.nowMs() + delayMs
        if (target != null) {
            diagnostics.record(PlaybackDiagnosticEventType.FAILOVER_SCHEDULED, currentMediaId(),
                generation = generation, endpointIndex = target.priority,
                fromEndpointIndex = endpointIndexOf(curId), recoveryAttempt = next, failureCategory = category,
                durationMs = delayMs)
        } else {
            diagnostics.record(PlaybackDiagnosticEventType.RETRY_SCHEDULED, currentMediaId(),
                generation = generation, endpointIndex = endpointIndexOf(curId), failureCategory = category, recoveryAttempt = next,
                durationMs = delayMs)
        }
        // Before any successful connection the UI stays in CONNECTING instead of showing a retry
        // countdown.
        emit(
            if (hasEverConnected) PlaybackRecoveryPhase.WAITING_RETRY else PlaybackRecoveryPhase.CONNECTING,
            category, nextRetryAtMs = at, attemptValue = next,
        )
        log(
            "recovery: schedule attempt=$next category=$category delayMs=$delayMs code=$errorCode " +
                "http=$httpStatus station=${currentMediaId()} endpoint=$curId failoverTo=${target?.id} gen=$generation"
        )
        val myGen = generation
        reconnectJob = scope.launch {
            delay(delayMs)
            // The generation and player state are re-checked after the delay because a user stop
            // or station change during the wait must not trigger a reconnect or switch for the old
            // session.
            if (myGen != generation || !isLocalActive() || !isPlaybackExpected() || currentMediaId() == null) {
                log("recovery: attempt $next abandoned (gen/state changed)")
                return@launch
            }
            // The attempt counter only advances when the retry actually fires, so a cancelled or
            // abandoned retry uses none of the retry budget.
            attempt = next
            emit(
                if (hasEverConnected) PlaybackRecoveryPhase.RECONNECTING else PlaybackRecoveryPhase.CONNECTING,
                lastCategory, attemptValue = next,
            )
            // target is a var captured by the coroutine; copying it to a val lets it be
            // smart-cast.
            val t = target
            if (t != null) {
                // Per-station failover: switch to the chosen endpoint of the same station.
                currentEndpointFailures = 0
                attemptedInCycle.add(t.id)
                // This must be set before switchEndpoint, because the media-item change it causes
                // would otherwise reset counters, cycle history and the generation.
                expectOwnMediaItemTransition = true // our own switch, not a station change
                log("recovery: failover $curId -> ${t.id} station=${currentMediaId()} gen=$myGen")
                diagnostics.record(PlaybackDiagnosticEventType.ENDPOINT_SWITCHED, currentMediaId(),
                    generation = myGen, fromEndpointIndex = endpointIndexOf(curId), endpointIndex = t.priority,
                    recoveryAttempt = next)
                switchEndpoint(t)
            } else {
                log("recovery: attempt=$next reconnect station=${currentMediaId()} gen=$myGen")
                diagnostics.record(PlaybackDiagnosticEventType.RETRY_STARTED, currentMediaId(),
                    generation = myGen, endpointIndex = endpointIndexOf(curId), recoveryAttempt = next)
                this@StreamRecoveryController.reconnect()
            }
        }
    }

    private fun armStallWatchdog() {
        // A running watchdog is not restarted, so repeated BUFFERING events keep the original
        // deadline.
        if (stallJob?.isActive == true) return
        // No watchdog is armed while a retry is pending; that retry already covers the stall.
        if (reconnectJob?.isActive == true) return
        val myGen = generation
        // This is captured at arm time, so the label reflects whether playback had connected when
        // buffering began.
        val everConnected = hasEverConnected
        val timeout = StreamRecoveryPolicy.STALL_TIMEOUT_MS
        stallJob = scope.launch {
            delay(timeout)
            // The watchdog only fires if the player is still buffering after 18 s. READY, ENDED
            // and IDLE cancel it earlier.
            if (myGen != generation || lastPlaybackState != Player.STATE_BUFFERING) return@launch
            if (!isPlaybackExpected() || isSuppressed()) return@launch
            val label = if (everConnected) "rebuffer" else "startup"
            log("recovery: $label watchdog fired (station=${currentMediaId()} gen=$myGen)")
            diagnostics.record(PlaybackDiagnosticEventType.STALL_CONFIRMED, currentMediaId(),
                generation = myGen, endpointIndex = endpointIndexOf(currentEndpointId()), durationMs = timeout)
            requestRecovery(PlaybackFailureClassifier.stall(), null, null, null, isOffline(), false)
        }
    }

    private fun armStableReset() {
        if (stableJob?.isActive == true) return
        // Nothing needs resetting if no attempt or failure was recorded.
        if (attempt == 0 && lastCategory == null) return
        val myGen = generation
        stableJob = scope.launch {
            delay(StreamRecoveryPolicy.STABLE_PLAYBACK_RESET_MS)
            if (myGen != generation || !isPlaybackExpected()) return@launch
            log("recovery: 60000 ms healthy -> attempt reset (was $attempt)")
            // sessionLastCategory is deliberately left as is here; only the retry budget and
            // failover cycle are cleared.
            attempt = 0; lastCategory = null
            currentEndpointFailures = 0; attemptedInCycle.clear()
            // A sustained healthy spell shows the current endpoint is reachable again.
            currentEndpointId()?.let { health.recordSuccess(it) }
            emit(PlaybackRecoveryPhase.IDLE)
        }
    }

    private fun emit(
        phase: PlaybackRecoveryPhase,
        failureCategory: PlaybackFailureCategory? = null,
        nextRetryAtMs: Long? = null,
        attemptValue: Int = attempt,
    ) {
        // Each emit publishes a full snapshot; attempt defaults to the current counter.
        _status.value = PlaybackRecoveryState(
            phase = phase,
            attempt = attemptValue,
            failureCategory = failureCategory,
            lastFailureCategory = sessionLastCategory,
            nextRetryAtMs = nextRetryAtMs,
            hasEverConnected = hasEverConnected,
            stationId = currentMediaId(),
            generation = generation,
        )
    }

    // Nulling the field after cancel keeps the isActive guards accurate.
    private fun cancelReconnect() { reconnectJob?.cancel(); reconnectJob = null }
    private fun cancelStall() { stallJob?.cancel(); stallJob = null }
    private fun cancelStable() { stableJob?.cancel(); stableJob = null }
    private fun cancelAllJobs() {
        cancelReconnect(); cancelStall(); cancelStable()
    }
}
