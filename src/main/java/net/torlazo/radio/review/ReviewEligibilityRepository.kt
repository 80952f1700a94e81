/*
 * Persists the review-eligibility counters in a Preferences DataStore and exposes them as a flow
 * of ReviewStats that the coordinator reads. Each record method changes its keys inside one
 * DataStore edit transaction. recordForegroundEntry counts a session only when
 * shouldStartNewSession allows it, recordListeningDelta adds to the running total, and the error
 * and attempt methods overwrite their timestamps. Default timestamps come from the injected clock.
 */
package net.torlazo.radio.review

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

val Context.reviewPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(name = "review_preferences")

class ReviewEligibilityRepository(
    private val dataStore: DataStore<Preferences>,
    private val clock: Clock = SystemClock,
) {
    // Missing counters read as zero and missing timestamps stay null, so a store that was never
    // written yields the same values as ReviewStats().
    val stats: Flow<ReviewStats> = dataStore.data.map { prefs ->
        ReviewStats(
            sessionCount     = prefs[KEY_SESSION_COUNT] ?: 0,
            totalListeningMs = prefs[KEY_TOTAL_LISTENING_MS] ?: 0L,
            lastPlaybackErrorAt = prefs[KEY_LAST_PLAYBACK_ERROR_AT],
            lastReviewAttemptAt = prefs[KEY_LAST_REVIEW_ATTEMPT_AT],
            lastSessionStartedAt = prefs[KEY_LAST_SESSION_STARTED_AT],
        )
    }

    suspend fun recordForegroundEntry(now: Long = clock.nowMs()) {
        dataStore.edit { prefs ->
            val lastSessionStartedAt = prefs[KEY_LAST_SESSION_STARTED_AT]
            // The start time moves only when a session is counted, so the 30-minute window runs
            // from the counted session's start, not from the latest foreground entry. Example:
            // start at 0, entries at 1_000_000 and 1_800_000 count only the second.
            if (shouldStartNewSession(lastSessionStartedAt, now)) {
                val current = prefs[KEY_SESSION_COUNT] ?: 0
                prefs[KEY_SESSION_COUNT] = current + 1
                prefs[KEY_LAST_SESSION_STARTED_AT] = now
            }
        }
    }

    suspend fun recordListeningDelta(deltaMs: Long) {
        // Zero or negative deltas return before an edit is opened, so the total never shrinks.
        if (deltaMs <= 0L) return
        dataStore.edit { prefs ->
            val current = prefs[KEY_TOTAL_LISTENING_MS] ?: 0L
            prefs[KEY_TOTAL_LISTENING_MS] = current + deltaMs
        }
    }

    suspend fun recordPlaybackError(now: Long = clock.nowMs()) {
        dataStore.edit { prefs ->
            prefs[KEY_LAST_PLAYBACK_ERROR_AT] = now
        }
    }

    suspend fun recordReviewAttempt(now: Long = clock.nowMs()) {
        dataStore.edit { prefs ->
            prefs[KEY_LAST_REVIEW_ATTEMPT_AT] = now
        }
    }

    companion object {
        internal val KEY_SESSION_COUNT = intPreferencesKey("review_session_count")
        internal val KEY_TOTAL_LISTENING_MS = longPreferencesKey("review_total_listening_ms")
        internal val KEY_LAST_PLAYBACK_ERROR_AT = longPreferencesKey("review_last_playback_error_at")
        internal val KEY_LAST_REVIEW_ATTEMPT_AT = longPreferencesKey("review_last_attempt_at")
        internal val KEY_LAST_SESSION_STARTED_AT = longPreferencesKey("review_last_session_started_at")

        // A new session starts when none was recorded or the last one began at least 30 minutes ago.
        internal fun shouldStartNewSession(lastSessionStartedAt: Long?, now: Long): Boolean {
            // At exactly 1_800_000 ms apart a new session is counted; at 1_799_999 it is not.
            return lastSessionStartedAt == null || (now - lastSessionStartedAt) >= 1_800_000L
        }
    }
}
