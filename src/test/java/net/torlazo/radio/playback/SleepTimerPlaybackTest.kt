/*
 * Runs the real sleep timer against a playing station in PlaybackHost, on the wall clock. A
 * 15-minute preset must store its deadline in the preferences repository. Rewriting that stored
 * deadline to one second ahead must then stop playback and clear the deadline, so the timer
 * follows the stored value rather than only the preset it was given.
 */
package net.torlazo.radio.playback

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.util.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SleepTimerPlaybackTest {
    private val host = PlaybackHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun presetDeadlineIsKeptInPreferencesAndStopsPlaybackWhenReached() {
        val timer = host.container.sleepTimerManager
        val prefs = host.container.userPreferencesRepository
        host.playAndWait("stub-tone-a")

        val before = SystemClock.nowMs()
        runBlocking { timer.setPresetMinutes(15) }
        host.waitUntil("timer running") { timer.state.value.isActive }
        assertEquals(15, timer.state.value.selectedPresetMinutes)
        val deadline = runBlocking { prefs.sleepTimerDeadlineEpochMs.first() }!!
        // The check allows 5 s of slack over 900 000 ms, covering the time between reading before
        // and the timer storing its deadline.
        assertTrue(deadline - before in 15 * 60_000L..15 * 60_000L + 5_000L)

        // The timer keeps to the stored deadline (wall clock): one due shortly, as a deadline
        // stored 15 minutes ago would be by now.
        runBlocking { prefs.setSleepTimerDeadline(SystemClock.nowMs() + 1_000L) }
        host.waitUntil("stopped by the sleep timer") { host.state.phase == PlaybackPhase.Stopped }
        assertEquals(UserPlaybackIntent.Stopped, host.state.userIntent)
        host.waitUntil("deadline cleared") { runBlocking { prefs.sleepTimerDeadlineEpochMs.first() } == null }
        assertFalse(timer.state.value.isActive)
        assertNull(timer.state.value.deadlineEpochMs)
    }
}
