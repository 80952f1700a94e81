package net.torlazo.radio.home.listening

/**
 * What listening history is kept: well-formed sessions of the last [MAX_AGE_MS], at most
 * [MAX_SESSIONS] of them. Pure.
 */
object ListeningRetention {
    const val MAX_AGE_MS = 90 * 24 * 60 * 60 * 1000L
    const val MAX_SESSIONS = 2_000

    /** A session worth storing: a station, a start, and an end not before the start. */
    fun isPersistable(session: ListeningSession): Boolean =
        session.stationId.isNotBlank() &&
            session.startedAtMs > 0L &&
            session.endedAtMs >= session.startedAtMs &&
            session.listenedMs >= 0L

    /**
     * Drops sessions that ended more than [MAX_AGE_MS] before [nowMs], keeps one session per
     * station and start (the longest, so a recovered open checkpoint never doubles the session it
     * was taken from), and keeps the newest [MAX_SESSIONS], oldest first.
     */
    fun prune(sessions: List<ListeningSession>, nowMs: Long): List<ListeningSession> =
        sessions
            .filter { nowMs - it.endedAtMs <= MAX_AGE_MS }
            .groupBy { it.stationId to it.startedAtMs }
            .values
            .map { same -> same.maxBy { it.listenedMs } }
            .sortedBy { it.startedAtMs }
            .takeLast(MAX_SESSIONS)
}
