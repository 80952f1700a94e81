package net.torlazo.radio.playback

import net.torlazo.radio.R
import net.torlazo.radio.data.health.StationHealthResult
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    private val host = PlaybackHost()

    @After
    fun tearDown() = host.close()

    @Test
    fun failingAddressIsRetriedAndFailedOverAndAGoneStationEndsInATerminalError() {
        val seen = mutableListOf<PlaybackUiState>()
        host.server.failingPaths += "/stream/stub-tone-b"
        host.playback.playStation(host.station("stub-tone-b")!!)
        // Retries 2 s apart, then the alternate address: the looper clock runs in larger steps.
        host.waitUntil("failover to the mirror", steps = 600, stepMs = 200, sleepMs = 25) {
            seen += host.state
            host.state.phase == PlaybackPhase.Playing
        }
        assertEquals("stub-tone-b", host.state.stationId)
        // Before the station ever connected, recovery shows as Connecting with the attempt count.
        assertTrue(seen.any { it.phase == PlaybackPhase.Connecting && it.retryAttempt >= 1 })
        val events = host.container.playbackDiagnostics.events.value.map { it.type }
        assertTrue(events.containsAll(listOf(PlaybackDiagnosticEventType.RETRY_STARTED, PlaybackDiagnosticEventType.ENDPOINT_SWITCHED)))

        // A station whose only address is gone (404): retries run out and the UI shows the
        // terminal error, with retry offered.
        val gone = host.station("stub-tone-a")!!.copy(id = "stub-gone", streamUrl = host.server.streamUrl("stub-gone"))
        host.playback.playStation(gone)
        host.waitUntil("terminal error", steps = 600, stepMs = 200, sleepMs = 25) { host.state.phase == PlaybackPhase.TerminalError }
        assertTrue(host.state.canRetry)
        assertEquals(host.app.getString(R.string.playback_unable), host.state.errorMessage)
        // The diagnostics feed station health: a station that played, and one that is gone.
        val health = host.container.stationHealthRepository
        host.waitUntil("health records") { health.recordOf("stub-gone") != null }
        assertEquals(StationHealthResult.PERMANENT_FAILURE, health.recordOf("stub-gone")?.lastResult)
        assertEquals(StationHealthResult.SUCCESS, health.recordOf("stub-tone-b")?.lastResult)
        host.playback.playStation(host.station("stub-tone-b")!!)
        host.waitUntil("playing again") { host.state.phase == PlaybackPhase.Playing }
    }

    @Test
    fun aStalledStreamIsReconnected() {
        // The stream sends 5 s of audio, then holds the connection open with nothing more.
        host.server.stallAfterBytes = 5L * 16000
        host.playAndWait("stub-tone-a")
        val events = { host.container.playbackDiagnostics.events.value.map { it.type } }
        host.waitUntil("playing on a new connection", steps = 300, stepMs = 200, sleepMs = 25) {
            PlaybackDiagnosticEventType.RECOVERY_SUCCEEDED in events() && host.state.phase == PlaybackPhase.Playing
        }
        assertTrue(events().containsAll(listOf(PlaybackDiagnosticEventType.STALL_CONFIRMED, PlaybackDiagnosticEventType.RETRY_STARTED)))
    }
}
