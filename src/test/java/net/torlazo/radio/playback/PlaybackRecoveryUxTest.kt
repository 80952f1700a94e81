/*
 * Tests two steps that build the playback UI state. PlaybackStateMapper.map turns raw player
 * values into a PlaybackUiState. PlaybackRecoveryUx.apply then overlays the recovery phase on it,
 * but only for the current station, on a local route and while nothing is really playing.
 */
package net.torlazo.radio.playback

import androidx.media3.common.Player
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory
import net.torlazo.radio.playback.recovery.PlaybackRecoveryPhase
import net.torlazo.radio.playback.recovery.PlaybackRecoveryState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackRecoveryUxTest {

    /**
     * Only the player state, playWhenReady and isPlaying vary; the rest is fixed with no errors.
     */
    private fun mapped(state: Int, playWhenReady: Boolean, isPlaying: Boolean = false) = PlaybackStateMapper.map(
        connected = true, playbackState = state, playWhenReady = playWhenReady, isPlaying = isPlaying,
        mediaId = "st", title = "Radio Val", subtitle = "Slovenia", artworkUri = null, errorMessage = null,
        hasRecoverableError = false, hasTerminalError = false,
    )

    /**
     * The current station is always "st", and "Unable to play" is the message shown for terminal
     * errors.
     */
    private fun ux(base: PlaybackUiState, recovery: PlaybackRecoveryState, remote: Boolean = false) =
        PlaybackRecoveryUx.apply(base, recovery, currentStationId = "st", isRemoteCast = remote, terminalMessage = "Unable to play")

    @Test
    fun recoveryStateIsOverlaidOnThePlayerState() {
        // STATE_IDLE without playWhenReady maps to Stopped, with it to Preparing. STATE_READY
        // while playing maps to Playing.
        val idle = mapped(Player.STATE_IDLE, playWhenReady = false)
        assertEquals(PlaybackPhase.Stopped, idle.phase)
        assertEquals("st", idle.stationId)
        assertTrue(idle.connected)
        assertEquals(PlaybackPhase.Preparing, mapped(Player.STATE_IDLE, playWhenReady = true).phase)
        assertEquals(PlaybackPhase.Playing, mapped(Player.STATE_READY, true, isPlaying = true).phase)

        // A retry after a successful connection reads as Buffering with reconnecting and busy set,
        // and it carries the attempt number.
        val retrying = ux(idle, PlaybackRecoveryState(PlaybackRecoveryPhase.WAITING_RETRY, attempt = 2, hasEverConnected = true, stationId = "st"))
        assertEquals(PlaybackPhase.Buffering, retrying.phase)
        assertTrue(retrying.isReconnecting && retrying.isBusy)
        assertEquals(2, retrying.retryAttempt)
        // A first attempt with no earlier connection reads as Connecting, not reconnecting.
        val firstConnect = ux(idle, PlaybackRecoveryState(PlaybackRecoveryPhase.WAITING_RETRY, attempt = 1, stationId = "st"))
        assertEquals(PlaybackPhase.Connecting to false, firstConnect.phase to firstConnect.isReconnecting)
        assertTrue(ux(idle, PlaybackRecoveryState(PlaybackRecoveryPhase.WAITING_FOR_NETWORK, stationId = "st")).isWaitingForNetwork)

        val terminal = PlaybackRecoveryState(
            PlaybackRecoveryPhase.TERMINAL_ERROR, attempt = 3, failureCategory = PlaybackFailureCategory.DECODER_UNSUPPORTED, stationId = "st",
        )
        // A terminal error takes the given message and still allows a retry.
        val failed = ux(idle, terminal)
        assertEquals(PlaybackPhase.TerminalError to "Unable to play", failed.phase to failed.errorMessage)
        assertTrue(failed.canRetry)
        // DECODER_UNSUPPORTED maps to the FORMAT_UNSUPPORTED kind.
        assertEquals(PlaybackRecoveryUx.TerminalKind.FORMAT_UNSUPPORTED, PlaybackRecoveryUx.terminalKind(terminal.failureCategory))
        // Another station's state, a Cast route and real playback all leave the player state alone.
        assertEquals(idle, ux(idle, terminal.copy(stationId = "other")))
        assertEquals(idle, ux(idle, terminal, remote = true))
        // Even under a terminal recovery state, real playback stays Playing.
        assertEquals(PlaybackPhase.Playing, ux(mapped(Player.STATE_READY, true, isPlaying = true), terminal).phase)
    }
}
