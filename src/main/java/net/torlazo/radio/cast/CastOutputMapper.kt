/*
 * Turns a Media3 player's device state into an OutputRouteSnapshot. mapFromPlayer reads the player
 * defensively and passes the raw numbers to map, which does the conversion. Playback that is not
 * remote becomes a Local snapshot, with every other field left at its default.
 */
package net.torlazo.radio.cast

import androidx.media3.common.DeviceInfo
import androidx.media3.common.Player

object CastOutputMapper {
    fun map(
        playbackType: Int,
        deviceName: String?,
        deviceVolume: Int,
        deviceMaxVolume: Int,
        deviceMuted: Boolean,
        hasDeviceVolumeCommand: Boolean,
    ): OutputRouteSnapshot {
        val remote = playbackType == DeviceInfo.PLAYBACK_TYPE_REMOTE
        if (!remote) {
            return OutputRouteSnapshot(route = PlaybackOutputRoute.Local)
        }
        // Volume 7 of max 20 gives 0.35. A reading above max is clamped to 1, and a max of 0 gives
        // null instead of dividing by zero.
        val fraction = if (deviceMaxVolume > 0) {
            deviceVolume.toFloat() / deviceMaxVolume.toFloat()
        } else {
            null
        }?.coerceIn(0f, 1f)
        return OutputRouteSnapshot(
            route = PlaybackOutputRoute.RemoteCast,
            deviceName = deviceName?.trim()?.takeIf { it.isNotEmpty() },
            usesRemoteVolume = true,
            remoteVolumeFraction = if (hasDeviceVolumeCommand) fraction else null,
            remoteMuted = deviceMuted,
        )
    }

    fun mapFromPlayer(player: Player, deviceName: String?): OutputRouteSnapshot {
        val info = player.deviceInfo
        // Remote volume counts as controllable only when any of three command codes is available
        // and maxVolume is positive.
        val hasVol = player.isCommandAvailable(25) ||
            player.isCommandAvailable(33) ||
            player.isCommandAvailable(34)
        val volume = try {
            player.deviceVolume
        } catch (_: Throwable) {
            0
        }
        val muted = try {
            player.isDeviceMuted()
        } catch (_: Throwable) {
            false
        }
        return map(
            playbackType = info.playbackType,
            deviceName = deviceName,
            deviceVolume = volume,
            deviceMaxVolume = info.maxVolume,
            deviceMuted = muted,
            hasDeviceVolumeCommand = hasVol && info.maxVolume > 0,
        )
    }
}
