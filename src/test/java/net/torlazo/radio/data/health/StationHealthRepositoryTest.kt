/*
 * Tests station health from end to end. StationHealthDeriver turns playback diagnostic events into
 * observations, StationHealthPolicy folds each observation into a per-station record holding a
 * permanent-failure streak and a state that decays with time, and StationHealthRepository collects
 * the diagnostic flow, keeps records in a file store and clears them. The repository runs on a
 * test dispatcher, so every list change needs testScheduler.runCurrent before its effect can be
 * asserted. Wall times come from a hand-driven clock starting at 100 hours.
 */
package net.torlazo.radio.data.health

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runTest
import net.torlazo.radio.data.local.StationHealthStore
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEvent
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType.PLAYING
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType.TERMINAL_ERROR
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory
import net.torlazo.radio.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StationHealthRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()

    private val hour = 60 * 60 * 1000L
    /**
     * Starts at 100 hours so stored times are well above zero; the policy test passes its own
     * times instead.
     */
    private val clock = object : Clock { var now = 100 * hour; override fun nowMs() = now }

    /**
     * Events default to station a; mono sets the monotonic time, while the wall time is always the
     * clock's current value.
     */
    private fun event(
        mono: Long,
        type: PlaybackDiagnosticEventType,
        station: String? = "a",
        http: Int? = null,
        category: PlaybackFailureCategory? = null,
        offline: Boolean? = null,
    ) = PlaybackDiagnosticEvent(
        timestampMs = clock.now, monotonicMs = mono, type = type, stationId = station,
        httpStatus = http, failureCategory = category, deviceOffline = offline,
    )

    /**
     * Every repository shares the test scheduler, so one runCurrent drives all of them.
     */
    private fun TestScope.repo(dir: File) =
        StationHealthRepository(StationHealthStore(dir), clock, StandardTestDispatcher(testScheduler))

    @Test
    fun derivesHealthFromDiagnosticsPersistsAndClears() = runTest {
        val dir = tmp.newFolder("health")
        val repo = repo(dir)
        val events = MutableStateFlow<List<PlaybackDiagnosticEvent>>(emptyList())
        repo.bind(events)
        // b plays once; a gets a buffering event and three terminal errors: a 404, a
        // source-unavailable category, and a 410 while the device is offline.
        events.value = listOf(
            event(1, PLAYING, station = "b"),
            event(2, PlaybackDiagnosticEventType.BUFFERING_STARTED),
            event(3, TERMINAL_ERROR, http = 404),
            event(4, TERMINAL_ERROR, category = PlaybackFailureCategory.SOURCE_UNAVAILABLE),
            event(5, TERMINAL_ERROR, http = 410, offline = true),
        )
        testScheduler.runCurrent()
        // One more 410 for a, appended to the list already emitted.
        events.value = events.value + event(6, TERMINAL_ERROR, http = 410)
        testScheduler.runCurrent()

        // a is expected to end LIKELY_DEAD with a permanent-failure streak of 3, and b, with one
        // PLAYING event, HEALTHY.
        assertEquals(StationHealthState.LIKELY_DEAD, repo.stateOf("a"))
        assertEquals(3, repo.recordOf("a")!!.permanentFailureStreak)
        assertEquals(StationHealthState.HEALTHY, repo.stateOf("b"))

        // A repository on the same folder loads the same records.
        val reopened = repo(dir)
        reopened.initialize()
        testScheduler.runCurrent()
        assertEquals(repo.records.value, reopened.records.value)

        // An observation made before the start's load has run is kept beside the stored records.
        val early = repo(dir)
        early.initialize()
        // observe runs right after initialize, before runCurrent lets the load run; c must still
        // sit beside a and b afterwards.
        early.observe(StationHealthObservation("c", 0, StationHealthResult.SUCCESS, null, null, clock.now))
        testScheduler.runCurrent()
        assertEquals(setOf("a", "b", "c"), early.records.value.keys)

        // clear empties the file and the records, so a reads UNKNOWN again.
        assertTrue(reopened.clear())
        assertTrue(StationHealthStore(dir).load().isEmpty())
        assertEquals(StationHealthState.UNKNOWN, reopened.stateOf("a"))
    }

    @Test
    fun clearReportsAStoreThatCannotWriteAndCorruptFilesLoadEmpty() = runTest {
        // A plain file stands where the folder should be, so writes fail.
        val repo = repo(tmp.newFile("not-a-dir"))
        repo.observe(StationHealthObservation("a", 0, StationHealthResult.SUCCESS, null, null, clock.now))
        // clear returns false when the store can't write, yet the in-memory record is still
        // dropped.
        assertFalse(repo.clear())
        assertNull(repo.recordOf("a"))

        val dir = tmp.newFolder("corrupt")
        // One line whose state field FINE is none of the states used here; load is expected to
        // return nothing.
        File(dir, "station_health.v1.tsv").writeText("a\tFINE\tSUCCESS\t1\t0\t1\n")
        assertTrue(StationHealthStore(dir).load().isEmpty())
    }

    @Test
    fun deriverMapsOnlyOutcomesAndStatusBeatsCategory() {
        // Null when the deriver ignores the event.
        fun result(e: PlaybackDiagnosticEvent) = StationHealthDeriver.fromEvent(e)?.result
        // The HTTP status decides over the failure category: 403 with PERMANENT_HTTP gives
        // UNKNOWN, and 404 with DECODER_UNSUPPORTED gives UNSUPPORTED.
        assertEquals(StationHealthResult.UNKNOWN,
            result(event(1, TERMINAL_ERROR, http = 403, category = PlaybackFailureCategory.PERMANENT_HTTP)))
        assertEquals(StationHealthResult.UNSUPPORTED,
            result(event(1, TERMINAL_ERROR, http = 404, category = PlaybackFailureCategory.DECODER_UNSUPPORTED)))
        // A recovery counts as a success.
        assertEquals(StationHealthResult.SUCCESS, result(event(1, PlaybackDiagnosticEventType.RECOVERY_SUCCEEDED)))
        // An event without a station yields no observation.
        assertNull(result(event(1, PLAYING, station = null)))
        // PLAYER_ERROR is not an outcome, even with a 404.
        assertNull(result(event(1, PlaybackDiagnosticEventType.PLAYER_ERROR, http = 404)))
    }

    @Test
    fun policyDemotesOnPermanentFailuresAndDecaysOneStepAtATime() {
        // Every observation is for a; only result and time vary.
        fun obs(result: StationHealthResult, at: Long) = StationHealthObservation("a", null, result, null, null, at)
        // One permanent failure moves a new record to SUSPECT.
        var r = StationHealthPolicy.apply(null, obs(StationHealthResult.PERMANENT_FAILURE, 0))
        assertEquals(StationHealthState.SUSPECT, r.state)
        // After the transient failure here, the next permanent failure still leaves SUSPECT, and
        // the one after gives LIKELY_DEAD.
        r = StationHealthPolicy.apply(r, obs(StationHealthResult.TRANSIENT_FAILURE, 1))
        r = StationHealthPolicy.apply(r, obs(StationHealthResult.PERMANENT_FAILURE, 2))
        assertEquals(StationHealthState.SUSPECT, r.state)
        r = StationHealthPolicy.apply(r, obs(StationHealthResult.PERMANENT_FAILURE, 3))
        assertEquals(StationHealthState.LIKELY_DEAD, r.state)

        // Decay from the last observation at 3: still LIKELY_DEAD at exactly 72 hours later, and
        // one step down to SUSPECT by 80 hours plus one millisecond, not further.
        assertEquals(StationHealthState.LIKELY_DEAD, StationHealthPolicy.effectiveState(r, 3 + 72 * hour))
        assertEquals(StationHealthState.SUSPECT, StationHealthPolicy.effectiveState(r, 4 + 80 * hour))

        // A success resets the streak to 0.
        val healed = StationHealthPolicy.apply(r, obs(StationHealthResult.SUCCESS, 10))
        assertEquals(0, healed.permanentFailureStreak)
        // HEALTHY holds until exactly seven days after the success at 10; one millisecond later it
        // reads UNKNOWN.
        assertEquals(StationHealthState.HEALTHY, StationHealthPolicy.effectiveState(healed, 10 + 7 * 24 * hour))
        assertEquals(StationHealthState.UNKNOWN, StationHealthPolicy.effectiveState(healed, 11 + 7 * 24 * hour))
        // No record at all is UNKNOWN.
        assertEquals(StationHealthState.UNKNOWN, StationHealthPolicy.effectiveState(null, 0))
    }
}
