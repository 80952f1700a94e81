/*
 * Checks the in-app review flow end to end. ReviewEligibilityRepository keeps sessions, listening
 * time and cooldown timestamps in a DataStore file in a temporary folder. ListeningTimeRecorder
 * adds listening time while the playing flow is true, and ReviewCoordinator launches a review only
 * when the stored stats allow it. A hand-moved wall clock drives session gaps and cooldowns, and
 * the fake launcher counts each launch.
 */
package net.torlazo.radio.review

import android.app.Activity
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import net.torlazo.radio.util.Clock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewCoordinatorTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val clock = object : Clock {
        var now = 1_000_000_000_000L
        override fun nowMs() = now
    }
    /**
     * The rule creates the file and it is then deleted, so DataStore starts empty at that path.
     */
    private val repository = ReviewEligibilityRepository(
        PreferenceDataStoreFactory.create(scope = scope) { folder.newFile("review.preferences_pb").also { it.delete() } },
        clock,
    )
    private var launches = 0

    /** A launcher on Play's own FakeReviewManager, standing in for the Play Store. */
    private val coordinator = ReviewCoordinator(
        repository,
        reviewLauncherFactory = { activity ->
            object : ReviewLauncher {
                override suspend fun launch(activity: Activity): Boolean {
                    val manager = FakeReviewManager(activity)
                    val info = manager.requestReviewFlow().result
                    manager.launchReviewFlow(activity, info)
                    launches++
                    return true
                }
            }
        },
        clock = clock,
        settleDelayMs = 0,
    )

    @After
    fun tearDown() = scope.cancel()

    @Test
    fun offersReviewOnlyAfterSessionsAndListeningAndHonoursCooldowns() = runBlocking {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val elapsed = FakeElapsedClock()
        // Listening time is measured on FakeElapsedClock, not on the wall clock.
        val recorder = ListeningTimeRecorder(repository, scope, elapsed, checkpointIntervalMs = 60_000L)
        val playing = MutableStateFlow(false)
        recorder.bind(playing)

        // Three foreground entries 31 minutes apart each pass the 30-minute gap, giving the three
        // sessions eligibility needs.
        repeat(3) {
            repository.recordForegroundEntry()
            clock.now += 31 * 60_000L
        }
        coordinator.offerReviewIfEligible(activity)
        assertEquals("no listening time yet", 0, launches)

        playing.value = true
        Thread.sleep(300) // lets the recorder see playback start
        // 31 minutes of listening passes the 1 800 000 ms minimum once the recorder saves it.
        // awaitStats polls until the saved value shows.
        elapsed.advance(31 * 60_000L)
        playing.value = false
        awaitStats { it.totalListeningMs >= 31 * 60_000L }

        coordinator.markEvent(ReviewSignalType.PlaybackInstability)
        coordinator.offerReviewIfEligible(activity)
        assertEquals("an instability blocks the offer for a day", 0, launches)

        // After 86 400 000 ms the instability no longer blocks, and the attempt time is stored as
        // lastReviewAttemptAt.
        clock.now += 86_400_000L
        coordinator.offerReviewIfEligible(activity)
        assertEquals(1, launches)
        assertEquals(clock.now, repository.stats.first().lastReviewAttemptAt)

        clock.now += 30L * 86_400_000L
        coordinator.offerReviewIfEligible(activity)
        assertEquals("an attempt blocks the next for 90 days", 1, launches)
    }

    @Test
    fun eligibilityAndSessionRules() {
        // The smallest eligible stats: 3 sessions and 1 800 000 ms of listening.
        val ok = ReviewStats(sessionCount = 3, totalListeningMs = 1_800_000L)
        val now = 10_000_000_000L
        assertTrue(ok.isEligible(now))
        assertFalse(ok.copy(sessionCount = 2).isEligible(now))
        assertFalse(ok.copy(totalListeningMs = 1_799_999L).isEligible(now))
        // An error blocks for 86 400 000 ms. 1 ms short of that is ineligible, and exactly one day
        // is allowed.
        assertFalse(ok.copy(lastPlaybackErrorAt = now - 86_399_999L).isEligible(now))
        assertTrue(ok.copy(lastPlaybackErrorAt = now - 86_400_000L).isEligible(now))
        // 7 776 000 000 ms is 90 days, so an attempt 1 ms less than that ago still blocks.
        assertFalse(ok.copy(lastReviewAttemptAt = now - 7_775_999_999L).isEligible(now))

        assertTrue(ReviewEligibilityRepository.shouldStartNewSession(null, 0L))
        assertFalse(ReviewEligibilityRepository.shouldStartNewSession(0L, 29 * 60_000L))
        assertTrue(ReviewEligibilityRepository.shouldStartNewSession(0L, 30 * 60_000L))
        assertFalse("a clock moved back starts none", ReviewEligibilityRepository.shouldStartNewSession(60_000L, 0L))
    }

    /**
     * Polls the stored stats up to 200 times, about 10 ms apart, because the recorder writes on
     * the IO scope.
     */
    private suspend fun awaitStats(predicate: (ReviewStats) -> Boolean) {
        repeat(200) {
            if (predicate(repository.stats.first())) return
            yield(); Thread.sleep(10)
        }
        throw AssertionError("stats never matched: ${repository.stats.first()}")
    }
}
