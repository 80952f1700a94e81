package net.torlazo.radio.data.local

/** Rules of the recently selected stations list. */
object RecentStationsLogic {
    /** Moves [stationId] to the front of [recents], drops its older entry and keeps at most [max]. */
    fun record(recents: List<String>, stationId: String, max: Int): List<String> =
        (listOf(stationId) + recents.filter { it != stationId }).take(max.coerceAtLeast(0))
}
