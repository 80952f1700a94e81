/*
 * Tests the listening rules: the length and error thresholds that classify a session, session and
 * recency weights, retention pruning, and which sessions may be stored. It also tests how
 * repository startup folds in an open checkpoint and copes with an unreadable history file.
 */
package net.torlazo.radio.home.listening

import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import net.torlazo.radio.home.listening.ListeningPolicy.Quality
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ListeningRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private val day = 24 * 60 * 60 * 1000L
    private val now = 400 * day

    /**
     * The default genre "a\tb" holds a tab, and the later reload assertions show it survives the
     * file round trip.
     */
    private fun session(id: String, start: Long, listened: Long, ok: Boolean = true, genres: Set<String> = setOf("jazz", "a\tb")) =
        ListeningSession(id, start, start + listened, listened, "SI", genres, ok)

    @Test
    fun classifiesSessionsByLengthAndError() {
        // A session under 10,000 ms is ACCIDENTAL; at 10,000 ms it becomes LOW_VALUE. With the
        // flag false, anything under 60,000 ms is FAILED, but at 60,000 ms it counts as MEANINGFUL
        // anyway.
        assertEquals(Quality.ACCIDENTAL, ListeningPolicy.classify(9_999, true))
        assertEquals(Quality.LOW_VALUE, ListeningPolicy.classify(10_000, true))
        assertEquals(Quality.FAILED, ListeningPolicy.classify(59_999, false))
        assertEquals(Quality.MEANINGFUL, ListeningPolicy.classify(60_000, false))
        // A 5-second failed session weighs nothing.
        assertEquals(0.0, ListeningPolicy.sessionWeight(5_000, false), 0.0)
        // A negative age, one day ahead, gives the full weight 1.0, and an age of exactly one
        // half-life gives 0.5.
        assertEquals(1.0, ListeningPolicy.recencyWeight(-day), 0.0)
        assertEquals(0.5, ListeningPolicy.recencyWeight(ListeningPolicy.RECENCY_HALF_LIFE_MS), 1e-9)
    }

    @Test
    fun retentionDropsOldAndMalformedSessionsAndKeepsOneCopyOfEach() {
        val old = session("a", now - 91 * day, 60_000)
        val partial = session("b", now - day, 120_000)
        val full = session("b", now - day, 300_000)
        val earlier = session("c", now - 2 * day, 60_000)
        // The 91-day-old session is dropped. Of the two "b" copies with the same start, only the
        // 300,000 ms one is kept. The output is ordered by start time, earlier first.
        assertEquals(listOf(earlier, full), ListeningRetention.prune(listOf(old, full, partial, earlier), now))

        // A blank station id or an end before the start makes a session unstorable, while a
        // zero-length failed session is still accepted.
        assertFalse(ListeningRetention.isPersistable(session(" ", now, 1)))
        assertFalse(ListeningRetention.isPersistable(full.copy(endedAtMs = full.startedAtMs - 1)))
        assertTrue(ListeningRetention.isPersistable(session("a", now, 0, ok = false)))
    }

    @Test
    fun startupFoldsInTheOpenCheckpointOnceAndSurvivesACorruptHistory() = runTest {
        val dir = tmp.newFolder()
        fun repo() = ListeningHistoryRepository.create(dir, { now }, StandardTestDispatcher(testScheduler))
        // The history file holds a line whose number does not parse, so startup must not fail on
        // it.
        File(dir, ListeningHistoryStore.DEFAULT_FILE_NAME).writeText("b\tnot-a-number\n")
        val open = session("b", now - day, 300_000)
        val first = repo()
        // The checkpoint is written by one repository and folded in by a fresh one.
        first.saveOpenCheckpoint(open)

        val second = repo()
        second.initialize()
        // After startup the history holds only the checkpointed session, and the checkpoint file
        // is deleted.
        assertEquals(listOf(open), second.history.value)
        assertFalse(File(dir, "listening_open.v1.tsv").exists())

        // The session was recorded, but the process died before its checkpoint was cleared.
        second.saveOpenCheckpoint(open.copy(endedAtMs = open.endedAtMs - 1, listenedMs = 120_000))
        val third = repo()
        third.initialize()
        // The shorter checkpoint for the same station and start adds no second entry, in memory or
        // in the stored file.
        assertEquals(listOf(open), third.history.value)
        assertEquals(listOf(open), ListeningHistoryStore(dir).load())
    }
}
