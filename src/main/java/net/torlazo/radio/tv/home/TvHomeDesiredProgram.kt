package net.torlazo.radio.tv.home

/**
 * One desired program in the player-owned channel. A pure data holder with
 * string fields only, never an Android type.
 *
 *   * [programKey]   — the [stationId]-derived program key.
 *   * [intentUri]    — `radioplayer://play/station/<id>?source=tv_home`,
 *                      the launch handle for the program.
 *   * [weight]       — ordering weight.
 *   * [title]/[description]/[artworkUri] — display fields.
 */
data class TvHomeDesiredProgram(
    val stationId: String,
    val title: String,
    val description: String?,
    val artworkUri: String?,
    val intentUri: String,
    val weight: Int,
) {
    /** The key this program is stored and matched under. */
    val programKey: String get() = TvHomeIdentity.programKey(stationId)
}
