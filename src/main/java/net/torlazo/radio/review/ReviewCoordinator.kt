package net.torlazo.radio.review

import android.app.Activity
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.torlazo.radio.BuildConfig
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Central coordinator for in-app review eligibility and launch.
 * Enforces the eligibility checks before requesting review.
 */
class ReviewCoordinator(
    private val repository: ReviewEligibilityRepository,
    private val reviewLauncherFactory: (Activity) -> ReviewLauncher = { PlayReviewLauncher(it) },
    private val clock: Clock = SystemClock,
    private val settleDelayMs: Long = 4000,
) {
    // One flag shared by the normal and debug paths, so that at most one review flow runs at a
    // time.
    private val launchInProgress = AtomicBoolean(false)

    /**
     * Check eligibility and show in-app review if the stats are eligible
     * both before and after a settle delay.
     * The caller must ensure this is a good opportunity.
     */
    suspend fun offerReviewIfEligible(activity: Activity) {
        // A call made while another is running returns at once and is not queued.
        if (!launchInProgress.compareAndSet(false, true)) return

        try {
            val stats = repository.stats.first()
            val nowMs = clock.nowMs()

            // Gate 1: Check eligibility gates
            if (!stats.isEligible(nowMs)) {
                return
            }

            // Gate 2: Delay launch to allow playback state to settle
            delay(settleDelayMs)

            // Double-check eligibility after delay
            val recheck = repository.stats.first()
            // Stats and time are read again after the wait. An attempt or playback error recorded
            // during the delay cancels the launch.
            if (!recheck.isEligible(clock.nowMs())) {
                return
            }

            // Gate 3: Launch the review and record the attempt if it was launched
            val launcher = reviewLauncherFactory(activity)
            val launched = launcher.launch(activity)

            // Only a flow that was shown is recorded. A failed launch leaves the next offer free
            // to try again.
            if (launched) {
                repository.recordReviewAttempt()
            }
        } finally {
            // Runs on early return, on exception and on cancellation during the delay. Without it,
            // later offers would stay blocked.
            launchInProgress.set(false)
        }
    }

    /**
     * Records a signal that bears on eligibility: playback instability starts the playback-error
     * cooldown.
     */
    suspend fun markEvent(type: ReviewSignalType) {
        when (type) {
            ReviewSignalType.PlaybackInstability -> repository.recordPlaybackError(clock.nowMs())
        }
    }

    /**
     * Debug-only method to force review offer without eligibility checks.
     * Does nothing unless BuildConfig.DEBUG is true.
     */
    fun debugForceOfferReview(activity: Activity, scope: CoroutineScope) {
        if (!BuildConfig.DEBUG) {
            return
        }

        // The flag is claimed before the coroutine starts and is released inside it. The forced
        // launch never records an attempt.
        if (!launchInProgress.compareAndSet(false, true)) return

        scope.launch {
            try {
                val launcher = reviewLauncherFactory(activity)
                launcher.launch(activity)
            } finally {
                launchInProgress.set(false)
            }
        }
    }
}
