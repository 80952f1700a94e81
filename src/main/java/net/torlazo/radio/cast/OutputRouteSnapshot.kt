/*
 * Immutable view of where audio plays and the remote device's volume state.
 */
package net.torlazo.radio.cast

data class OutputRouteSnapshot(
    val route: PlaybackOutputRoute = PlaybackOutputRoute.Local,
    val deviceName: String? = null,
    val usesRemoteVolume: Boolean = false,
    val remoteVolumeFraction: Float? = null,
    val remoteMuted: Boolean = false,
)
