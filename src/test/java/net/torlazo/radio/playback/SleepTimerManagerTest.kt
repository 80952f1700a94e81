/*
 * Checks SleepTimerManager on virtual time. A fake clock adds the test scheduler's elapsed time to
 * a fixed epoch base, and an in-memory store stands in for the persisted deadline, so countdown
 * and expiry can be stepped to the millisecond. Each manager is started and run to idle before
 * use, and the stop callback only counts calls. One test covers a fresh countdown and cancel; the
 * other covers a deadline restored from the store.
 */
package net.torlazo.radio.playback

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import net.torlazo.radio.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class SleepTimerManagerTest {

    /** In-memory [SleepTimerStore], as the preferences repository keeps the deadline. */
    private class MemoryStore : SleepTimerStore {
        override val sleepTimerDeadlineEpochMs = MutableStateFlow<Long?>(null)
        override suspend fun setSleepTimerDeadline(deadlineEpochMs: Long?) { sleepTimerDeadlineEpochMs.value = deadlineEpochMs }
        override suspend fun clearSleepTimerDeadline() { sleepTimerDeadlineEpochMs.value = null }
    }

    private val store = MemoryStore()
    private var stops = 0

    /**
     * The manager runs on a StandardTestDispatcher tied to this scope's scheduler. runCurrent
     * after start lets any deadline already in the store be picked up before the test reads state.
     */
    private fun TestScope.manager(): SleepTimerManager {
        val clock = object : Clock { override fun nowMs() = START + testScheduler.currentTime }
        return SleepTimerManager(store, clock, onExpireStop = { stops++ }, dispatcher = StandardTestDispatcher(testScheduler))
            .also { it.start(); runCurrent() }
    }

    @Test
    fun countsDownPersistsTheDeadlineAndStopsOnceAtExpiry() = runTest {
        val timer = manager()
        timer.setPresetMinutes(15)
        runCurrent()
        // 15 minutes is 900 000 ms, so the stored deadline is START + 900 000 and the whole span
        // is still remaining.
        assertEquals(START + 900_000L, store.sleepTimerDeadlineEpochMs.value)
        assertEquals(SleepTimerUiState(START + 900_000L, 900_000L, isActive = true, selectedPresetMinutes = 15), timer.state.value)

        advanceTimeBy(60_000); runCurrent()
        assertEquals(840_000L, timer.state.value.remainingMs)
        // 60 000 + 839 999 ms leaves 1 ms, so the stop must not fire yet. The next 1 ms reaches
        // the deadline exactly.
        advanceTimeBy(839_999); runCurrent()
        assertEquals(0, stops)
        advanceTimeBy(1); runCurrent()
        assertEquals(1, stops)
        assertNull(store.sleepTimerDeadlineEpochMs.value)
        assertEquals(SleepTimerUiState(), timer.state.value)

        // Cancel clears the stored deadline and the countdown.
        timer.setPresetMinutes(30); runCurrent()
        timer.cancel(); runCurrent()
        advanceTimeBy(3_600_000); runCurrent()
        assertEquals(1, stops)
        assertFalse(timer.state.value.isActive)
        timer.release()
    }

    @Test
    fun aNewManagerRestoresTheStoredDeadline() = runTest {
        store.sleepTimerDeadlineEpochMs.value = START + 45 * 60_000L
        val restored = manager()
        assertTrue(restored.state.value.isActive)
        // The preset is read back from the restored deadline: 45 × 60 000 ms ahead of now shows as
        // 45 minutes.
        assertEquals(45, restored.state.value.selectedPresetMinutes)
        advanceTimeBy(45 * 60_000L); runCurrent()
        assertEquals(1, stops)
        restored.release()

        // A deadline that passed while the app was gone stops at once.
        store.sleepTimerDeadlineEpochMs.value = START + testScheduler.currentTime - 1
        val late = manager()
        runCurrent()
        assertEquals(2, stops)
        assertNull(store.sleepTimerDeadlineEpochMs.value)
        late.release()
    }

    private companion object {
        const val START = 1_700_000_000_000L
    }
}
