package net.torlazo.radio.tv.home

/**
 * One program currently present in the TvProvider. A pure data holder with
 * string fields — no Android type.
 *
 *   * [providerRowId] — the provider row id of the program.
 *   * [internalProviderId] — our `radioplayer:station:<id>` key.
 *   * [stationId]    — derived from [internalProviderId].
 *   * [title]/[description]/[artworkUri] — the currently-published display
 *                       fields.
 *   * [weight]       — the currently-published ordering weight.
 */
data class TvHomeExistingProgram(
    val providerRowId: Long,
    val internalProviderId: String,
    val title: String?,
    val description: String?,
    val artworkUri: String?,
    val weight: Int,
) {
    /** The station id this row is keyed by, or null if it isn't ours. */
    val stationId: String? get() = TvHomeIdentity.stationIdFromProgramKey(internalProviderId)
}
