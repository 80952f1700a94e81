package net.torlazo.radio.home.listening

/**
 * One continuous listen to a single station, as produced by [ListeningSessionTracker].
 */
data class ListeningSession(
    val stationId: String,
    val startedAtMs: Long,
    val endedAtMs: Long,
    /** Time measured against the elapsed clock between session start and end. */
    val listenedMs: Long,
    val countryCode: String?,
    val genres: Set<String>,
    /** False when an error was reported while the session was open. */
    val completedNormally: Boolean,
) {
    /**
     * Both values are computed from listenedMs and completedNormally on every read, so they always
     * match the stored fields.
     */
    val isMeaningful: Boolean get() = ListeningPolicy.isMeaningful(listenedMs, completedNormally)
    val quality: ListeningPolicy.Quality get() = ListeningPolicy.classify(listenedMs, completedNormally)
}
