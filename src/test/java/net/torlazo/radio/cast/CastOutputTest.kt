package net.torlazo.radio.cast

import android.os.Looper
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.DeviceInfo
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.playback.StationMediaFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastOutputTest {
    private val host = PlaybackHost()

    @After
    fun tearDown() = host.close()

    /**
     * Stands in for CastPlayer on a Cast device: remote playback at volume 7 of 10, which only
     * its volume commands move, and those only once [offerVolumeControl] is called.
     */
    private class CastDevicePlayer : SimpleBasePlayer(Looper.getMainLooper()) {
        var current: State = State.Builder()
            .setAvailableCommands(Player.Commands.Builder().add(Player.COMMAND_GET_DEVICE_VOLUME).build())
            .setDeviceInfo(DeviceInfo.Builder(DeviceInfo.PLAYBACK_TYPE_REMOTE).setMaxVolume(10).build())
            .setDeviceVolume(7)
            .build()

        override fun getState() = current

        fun offerVolumeControl() {
            val commands = current.availableCommands.buildUpon()
                .addAll(Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS, Player.COMMAND_ADJUST_DEVICE_VOLUME_WITH_FLAGS)
                .build()
            current = current.buildUpon().setAvailableCommands(commands).build()
            invalidateState()
        }

        private fun volumeTo(volume: Int): ListenableFuture<*> {
            current = current.buildUpon().setDeviceVolume(volume).build()
            return Futures.immediateVoidFuture()
        }

        override fun handleSetDeviceVolume(deviceVolume: Int, flags: Int) = volumeTo(deviceVolume)

        override fun handleIncreaseDeviceVolume(flags: Int) = volumeTo(current.deviceVolume + 1)

        override fun handleDecreaseDeviceVolume(flags: Int) = volumeTo(current.deviceVolume - 1)
    }

    private fun serviceSession(): MediaSession {
        val sessions = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP")
            .apply { isAccessible = true }.get(null) as Map<*, *>
        return sessions["radioplayer_session"] as MediaSession
    }

    private fun field(owner: Any, name: String): Any = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!

    @Test
    fun theServiceCastConverterRefusesALoopbackStationAndTheUiShowsTheCastError() {
        host.waitUntil("connected") { host.state.connected }
        val session = serviceSession()
        // The converter the service gave its CastPlayer's receiver side (media3 keeps both
        // private); only a live Cast session calls it, which can't be had here.
        val cast = (session.player as ForwardingPlayer).wrappedPlayer
        val converter = field(field(cast, "remoteCastPlayer"), "mediaItemConverter") as MediaItemConverter
        session.player = CastDevicePlayer()
        host.waitUntil("remote route") { host.state.outputRoute == PlaybackOutputRoute.RemoteCast }

        // The stand-in's stations stream from 127.0.0.1: none is handed to the receiver.
        val item = StationMediaFactory.toMediaItem(host.station("stub-tone-a")!!)
        assertThrows(PlaybackException::class.java) { converter.toMediaQueueItem(item) }
        host.waitUntil("cast error") { host.state.errorMessage == "This station could not be cast \u2014 try This device" }
    }

    @Test
    fun remotePlayerInTheServiceSessionReachesTheUiStateAndTakesItsVolumeCommands() {
        host.waitUntil("connected") { host.state.connected }
        assertEquals(PlaybackOutputRoute.Local, host.state.outputRoute)
        // The service's own session (media3 keeps live sessions by id, privately) takes the
        // stand-in as its player, in place of the CastPlayer around ExoPlayer.
        val device = CastDevicePlayer()
        serviceSession().player = device

        // A remote route whose volume can only be read offers no volume control.
        host.waitUntil("remote route") { host.state.outputRoute == PlaybackOutputRoute.RemoteCast }
        assertEquals(true to null, host.state.usesRemoteVolume to host.state.remoteVolumeFraction)
        // The device name is read from the Cast framework's session, which can't be had here.
        assertNull(host.state.castDeviceName)
        // The controller takes device-volume commands only once it knows the route is remote, so
        // they come after the route here.
        device.offerVolumeControl()
        host.waitUntil("remote volume") { host.state.remoteVolumeFraction == 0.7f }

        host.playback.setRemoteVolumeFraction(0.55f)
        host.waitUntil("volume set") { device.current.deviceVolume == 5 && host.state.remoteVolumeFraction == 0.5f }
        host.playback.adjustRemoteVolume(raise = true)
        host.waitUntil("volume raised") { device.current.deviceVolume == 6 && host.state.remoteVolumeFraction == 0.6f }
        host.playback.adjustRemoteVolume(raise = false)
        host.waitUntil("volume lowered") { device.current.deviceVolume == 5 }
    }
}
