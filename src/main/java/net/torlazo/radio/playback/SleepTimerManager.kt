/*
 * Mirrors the stored deadline into a UI state flow and stops playback once when the deadline
 * passes. start() collects the store's deadline flow, and each value goes through applyDeadline
 * under the mutex. applyDeadline cancels any running countdown, then resets the state, handles
 * expiry, or starts a countdown coroutine that ticks about once a second. setPresetMinutes and
 * cancel only write the store and re-arm the expiry flag, so their state changes arrive through
 * that collection. On expiry the manager clears the store, calls onExpireStop and resets the
 * state.
 */
package net.torlazo.radio.playback

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Owns sleep-timer countdown state and stop-on-expire orchestration.
 * Deadline persistence goes through [SleepTimerStore].
 */
class SleepTimerManager(
    private val preferencesRepository: SleepTimerStore,
    private val clock: Clock = SystemClock,
    private val onExpireStop: () -> Unit,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) {
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutex = Mutex()
    /**
     * Set when expiry handling is launched and cleared only by setPresetMinutes and cancel, so a
     * past deadline that is emitted again does not stop playback twice.
     */
    private val expireHandled = AtomicBoolean(false)

    private val _state = MutableStateFlow(SleepTimerUiState())
    val state: StateFlow<SleepTimerUiState> = _state.asStateFlow()

    private var countdownJob: Job? = null

    fun start() {
        scope.launch {
            preferencesRepository.sleepTimerDeadlineEpochMs.collect { deadline ->
                mutex.withLock {
                    applyDeadline(deadline)
                }
            }
        }
    }

    suspend fun setPresetMinutes(minutes: Int) {
        val deadline = SleepTimerLogic.deadlineFromPresetMinutes(minutes, clock.nowMs())
        expireHandled.set(false)
        preferencesRepository.setSleepTimerDeadline(deadline)
    }

    suspend fun cancel() {
        expireHandled.set(false)
        preferencesRepository.clearSleepTimerDeadline()
    }

    /**
     * Cancelling the scope also ends the store collection, and later launches in this scope will
     * not run, so the manager cannot be restarted after this call.
     */
    fun release() {
        countdownJob?.cancel()
        countdownJob = null
        scope.cancel()
    }

    internal fun applyDeadline(deadline: Long?) {
        countdownJob?.cancel()
        countdownJob = null
        val now = clock.nowMs()
        if (deadline == null || deadline <= 0L) {
            _state.value = SleepTimerUiState()
            return
        }
        // A deadline that has already passed when it arrives goes straight to expiry, without
        // starting a countdown.
        if (SleepTimerLogic.isExpired(deadline, now)) {
            _state.value = SleepTimerUiState(deadlineEpochMs = deadline, remainingMs = 0L, isActive = false)
            handleExpirationOnce()
            return
        }
        val remaining = SleepTimerLogic.remainingMs(deadline, now)
        _state.value = SleepTimerUiState(
            deadlineEpochMs = deadline,
            remainingMs = remaining,
            isActive = true,
            selectedPresetMinutes = inferPreset(remaining),
        )
        startCountdownJob(deadline)
    }

    private fun startCountdownJob(deadline: Long) {
        countdownJob = scope.launch {
            while (isActive) {
                val now = clock.nowMs()
                val remaining = SleepTimerLogic.remainingMs(deadline, now)
                _state.update { current ->
                    current.copy(
                        deadlineEpochMs = deadline,
                        remainingMs = remaining,
                        isActive = remaining > 0L,
                        selectedPresetMinutes = inferPreset(remaining),
                    )
                }
                if (remaining <= 0L) {
                    handleExpirationOnce()
                    break
                }
                // Sleeping at most the remaining time makes the last tick land on the deadline.
                // With 2,300 ms left, the loop waits 1,000 ms, then 1,000 ms, then 300 ms.
                delay(remaining.coerceAtMost(1000L))
            }
        }
    }

    private fun handleExpirationOnce() {
        if (!expireHandled.compareAndSet(false, true)) return
        // Expiry runs in a new coroutine so the store write can suspend. The null value the store
        // then emits also resets the state through applyDeadline.
        scope.launch {
            preferencesRepository.clearSleepTimerDeadline()
            onExpireStop()
            _state.value = SleepTimerUiState()
        }
    }

    // Nearest preset to the rounded remaining minutes, if within one minute of it.
    private fun inferPreset(remainingMs: Long): Int? {
        // Adding 30,000 rounds to the nearest minute, so 44m31s gives 45 and preset 45 is
        // selected. For 37 minutes, minByOrNull returns 30 because it is the first of the tied
        // presets, and 7 is more than 1, so the result is null.
        val minutes = ((remainingMs + 30_000L) / 60_000L).toInt()
        val closest = SleepTimerLogic.PRESET_MINUTES.minByOrNull { abs(it - minutes) }
        return closest?.takeIf { abs(it - minutes) <= 1 }
    }

    suspend fun restoreFromStoreForTest() {
        // Reads the current stored value once, unlike start(), and applies it under the same
        // mutex.
        val deadline = preferencesRepository.sleepTimerDeadlineEpochMs.first()
        mutex.withLock { applyDeadline(deadline) }
    }
}
