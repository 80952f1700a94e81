/*
 * Drives StreamRecoveryController with no player. A Rig supplies every callback, records
 * reconnects, endpoint switches and diagnostic events, and runs the controller on a virtual-time
 * scheduler with the random value fixed at 0.5, so backoff delays come out exact. Tests feed in
 * player errors, playback-state changes, network callbacks and silence confirmations, then step
 * time and read the phase, failure category and attempt count. The last test checks
 * SilenceWatchdog on its own.
 */
package net.torlazo.radio.playback.recovery

import androidx.media3.common.C
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import net.torlazo.radio.data.model.StationStreamEndpoint
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnosticEventType
import net.torlazo.radio.playback.diagnostics.PlaybackDiagnostics
import net.torlazo.radio.playback.recovery.PlaybackRecoveryPhase.CONNECTING
import net.torlazo.radio.playback.recovery.PlaybackRecoveryPhase.RECONNECTING
import net.torlazo.radio.playback.recovery.PlaybackRecoveryPhase.TERMINAL_ERROR
import net.torlazo.radio.playback.recovery.PlaybackRecoveryPhase.WAITING_FOR_NETWORK
import net.torlazo.radio.playback.recovery.PlaybackRecoveryPhase.WAITING_RETRY
import net.torlazo.radio.util.Clock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StreamRecoveryControllerTest {

    /** The controller on a virtual-time scheduler, with the service's side recorded. */
    private class Rig(private val eps: List<StationStreamEndpoint> = emptyList()) {
        val scheduler = TestCoroutineScheduler()
        var reconnects = 0
        var offline = false
        var stationId: String? = "st"
        /**
         * Starts on the first endpoint, if there is one. switchEndpoint updates it so the
         * controller sees the current address.
         */
        var endpointId: String? = eps.firstOrNull()?.id
        val switches = mutableListOf<String>()
        val events = mutableListOf<PlaybackDiagnostics.RecordRequest>()
        /**
         * lateinit because the switchEndpoint lambda calls back into c, which exists only after
         * the constructor returns.
         */
        lateinit var c: StreamRecoveryController

        init {
            c = StreamRecoveryController(
                scope = CoroutineScope(StandardTestDispatcher(scheduler)),
                reconnect = { reconnects++ },
                isLocalActive = { true },
                isPlaybackExpected = { true },
                currentMediaId = { stationId },
                isOffline = { offline },
                endpoints = { eps },
                currentEndpointId = { endpointId },
                // As the service does: the new item of the same station reaches onMediaItemChanged.
                switchEndpoint = { switches += it.id; endpointId = it.id; c.onMediaItemChanged(stationId) },
                clock = object : Clock { override fun nowMs() = scheduler.currentTime },
                rnd = { 0.5 },
                diagnostics = object : PlaybackDiagnostics {
                    override fun record(event: PlaybackDiagnostics.RecordRequest) { events += event }
                },
            )
            // Registers the starting station before any test step.
            c.onMediaItemChanged(stationId)
        }

        val phase get() = c.status.value.phase
        fun fail(code: Int, http: Int? = null, retryAfterMs: Long? = null) = c.onPlayerError(code, http, retryAfterMs, offline)
        /**
         * Time left until the scheduled retry. The !! fails the test if no retry is scheduled.
         */
        fun waitMs(): Long = c.status.value.nextRetryAtMs!! - scheduler.currentTime
        /**
         * runCurrent after advancing runs tasks that are due exactly at the new time, such as a
         * retry scheduled for that moment.
         */
        fun advance(ms: Long) { scheduler.advanceTimeBy(ms); scheduler.runCurrent() }
    }

    private fun endpoints() = listOf(
        StationStreamEndpoint("st#0", "st", "https://a.invalid/s", null, null, 0),
        StationStreamEndpoint("st#1", "st", "https://b.invalid/s", null, null, 1),
    )

    @Test
    fun backoffScheduleAndRetryLimitsFollowTheFailureCategory() {
        // A bounded category (unknown code) retries after 2, 5 and 10 s, then the state is terminal.
        val r = Rig()
        // Marks the stream as having played once. Rig n below skips this step.
        r.c.onIsPlayingChanged(true)
        val waits = mutableListOf<Long>()
        repeat(3) { i ->
            r.fail(9999)
            assertEquals(WAITING_RETRY, r.phase)
            waits += r.waitMs()
            // Each advance lands exactly on the retry time, so each pass through the loop gives
            // one reconnect and the phase RECONNECTING.
            r.advance(waits.last())
            assertEquals(i + 1, r.reconnects)
            assertEquals(RECONNECTING, r.phase)
        }
        assertEquals(listOf(2_000L, 5_000L, 10_000L), waits)
        r.fail(9999)
        assertEquals(TERMINAL_ERROR, r.phase)
        assertEquals(PlaybackFailureCategory.UNKNOWN, r.c.status.value.lastFailureCategory)
        // Two more minutes with no input must start nothing, and the TERMINAL_ERROR event is
        // recorded only once.
        r.advance(120_000)
        assertEquals(3, r.reconnects)
        assertEquals(1, r.events.count { it.type == PlaybackDiagnosticEventType.TERMINAL_ERROR })

        // A network failure keeps retrying past three attempts, with the delay capped at 30 s;
        // before the first connection the state reads CONNECTING.
        val n = Rig()
        val netWaits = (1..6).map {
            n.fail(2001)
            assertEquals(CONNECTING, n.phase)
            n.waitMs().also { n.advance(it) }
        }
        // The network schedule goes on to 20 s, then holds at 30 s, past the three-attempt limit
        // of the bounded category.
        assertEquals(listOf(2_000L, 5_000L, 10_000L, 20_000L, 30_000L, 30_000L), netWaits)
        assertEquals(6, n.reconnects)

        // Retry-After is honoured within 2..60 s; a decoder failure never retries.
        val s = Rig()
        s.fail(2004, http = 503, retryAfterMs = 120_000)
        // A Retry-After of 120 000 ms is clamped to the 60 000 ms ceiling.
        assertEquals(60_000L, s.waitMs())
        val d = Rig()
        d.fail(4003)
        assertEquals(TERMINAL_ERROR, d.phase)
        assertEquals(PlaybackFailureCategory.DECODER_UNSUPPORTED, d.c.status.value.failureCategory)

        // A station change while a retry is pending abandons it.
        val g = Rig()
        g.fail(2001)
        // stationId is changed before the callback so that the controller's currentMediaId lookup
        // agrees with the new item.
        g.stationId = "other"; g.c.onMediaItemChanged("other")
        g.advance(60_000)
        assertEquals(0, g.reconnects)
    }

    @Test
    fun failsOverToTheAlternateOnTheSecondFailureOrAtOnceOn404() {
        val r = Rig(endpoints())
        r.fail(2001)
        r.advance(r.waitMs())
        // The first failure on st#0 gives a plain reconnect on the same address.
        assertEquals(1, r.reconnects)
        assertTrue(r.switches.isEmpty())
        r.fail(2001)
        r.advance(r.waitMs())
        // On the second failure the retry becomes a switch to st#1 instead of a reconnect, so the
        // reconnect count stays at 1.
        assertEquals(listOf("st#1"), r.switches)
        assertEquals(1, r.reconnects)
        val switched = r.events.single { it.type == PlaybackDiagnosticEventType.ENDPOINT_SWITCHED }
        assertEquals(0, switched.fromEndpointIndex)
        assertEquals(1, switched.endpointIndex)
        // Our own switch is not a station change: the attempt count carries on.
        assertEquals(2, r.c.status.value.attempt)
        // The first endpoint is in its 2-minute cooldown.
        assertTrue(!r.c.endpointHealth("st#0").isAvailable(r.scheduler.currentTime))

        val h = Rig(endpoints())
        // A 404 skips the same-address retry: the first timed step switches endpoint.
        h.fail(2004, http = 404)
        assertEquals(PlaybackFailureCategory.SOURCE_UNAVAILABLE, h.c.status.value.failureCategory)
        h.advance(h.waitMs())
        assertEquals(listOf("st#1"), h.switches)
        assertEquals(0, h.reconnects)
    }

    @Test
    fun watchdogsAndNetworkRegainDriveRecovery() {
        // Offline failures wait for the network, which then reconnects at once.
        val r = Rig()
        r.c.onIsPlayingChanged(true)
        r.offline = true
        r.fail(2001)
        assertEquals(WAITING_FOR_NETWORK, r.phase)
        r.advance(120_000)
        assertEquals(0, r.reconnects)
        r.offline = false
        // Two callbacks in quick succession give one reconnect and one attempt.
        r.c.onNetworkAvailable()
        r.c.onNetworkAvailable()
        // advance(0) runs whatever the two callbacks queued at the current time.
        r.advance(0)
        assertEquals(1, r.reconnects)
        assertEquals(1, r.c.currentAttempt())
        assertEquals(RECONNECTING, r.phase)

        // Buffering for 18 s is a stall; READY before then disarms the watchdog.
        val s = Rig()
        s.c.onPlaybackStateChanged(Player.STATE_BUFFERING, true)
        // Going READY after 10 s cancels the pending watchdog, so nothing happens in the following
        // minute.
        s.advance(10_000)
        s.c.onPlaybackStateChanged(Player.STATE_READY, true)
        s.advance(60_000)
        assertEquals(PlaybackRecoveryPhase.IDLE, s.phase)
        s.c.onPlaybackStateChanged(Player.STATE_BUFFERING, true)
        // A new BUFFERING restarts the 18 000 ms count. After 17 999 ms the phase is still IDLE,
        // and 1 ms more confirms the stall.
        s.advance(17_999)
        assertEquals(PlaybackRecoveryPhase.IDLE, s.phase)
        s.advance(1)
        assertEquals(PlaybackFailureCategory.STREAM_STALLED, s.c.status.value.failureCategory)
        s.advance(s.waitMs())
        assertEquals(1, s.reconnects)

        // Confirmed silence goes the same way.
        val q = Rig()
        q.c.onSilenceConfirmed()
        assertEquals(PlaybackFailureCategory.SILENT_STREAM, q.c.status.value.failureCategory)
        q.advance(q.waitMs())
        assertEquals(1, q.reconnects)
    }

    @Test
    fun silenceIsConfirmedOncePerSilentRunAndAgainAfterTheStreamIsReloaded() {
        val scheduler = TestCoroutineScheduler()
        var confirmed = 0
        val watchdog = SilenceWatchdog(
            CoroutineScope(StandardTestDispatcher(scheduler)), { true }, { confirmed++ },
            object : Clock { override fun nowMs() = scheduler.currentTime },
        )
        watchdog.start()
        // Three confirm windows of unbroken silence still confirm only once.
        scheduler.advanceTimeBy(3 * SilenceWatchdogPolicy.SILENCE_CONFIRM_MS)
        assertEquals(1, confirmed)
        // Recovery reloads the stream (a flush) and the new stream is silent too.
        watchdog.audioBufferSink.flush(44_100, 2, C.ENCODING_PCM_16BIT)
        scheduler.advanceTimeBy(SilenceWatchdogPolicy.SILENCE_CONFIRM_MS + 1)
        assertEquals(2, confirmed)
        watchdog.stop()
    }
}
