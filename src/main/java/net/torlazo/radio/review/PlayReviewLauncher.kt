/*
 * Asks Google Play for review info and, if it arrives, shows the in-app review flow over the given
 * activity, suspending until that flow completes. Play's task callbacks are turned into suspending
 * calls, and launch folds every outcome except cancellation into a Boolean.
 */
package net.torlazo.radio.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class PlayReviewLauncher(
    context: Context
) : ReviewLauncher {

    /**
     * Built from the application context, so the launcher holds no reference to the Context it was
     * given.
     */
    private val reviewManager: ReviewManager = ReviewManagerFactory.create(context.applicationContext)

    override suspend fun launch(activity: Activity): Boolean {
        return try {

            // A failed request yields null, so launch returns false without logging anything.
            val reviewInfo = requestReviewInfo() ?: return false

            launchReviewFlow(activity, reviewInfo)

            // True only means the flow completed without throwing; it says nothing about what the
            // user did.
            true

        } catch (error: CancellationException) {

            // Rethrown so that coroutine cancellation propagates rather than being reported as
            // false by the Throwable branch below.
            throw error

        } catch (error: Throwable) {

            Log.d(
                TAG,
                "in-app review flow skipped: ${error.message}"
            )

            false
        }
    }

    /**
     * Resolves to null when the review flow request does not succeed.
     */
    private suspend fun requestReviewInfo(): ReviewInfo? {

        return suspendCancellableCoroutine { continuation ->

            val request = reviewManager.requestReviewFlow()

            request.addOnCompleteListener { task ->

                if (task.isSuccessful) {

                    continuation.resume(task.result)

                }

                else {

                    continuation.resume(null)
                }
            }
        }
    }

    private suspend fun launchReviewFlow(
        activity: Activity,
        reviewInfo: ReviewInfo
    ) {

        suspendCancellableCoroutine<Unit> { continuation ->

            val flow = reviewManager.launchReviewFlow(
                activity,
                reviewInfo
            )

            flow.addOnCompleteListener {

                // Skips resuming when the caller's coroutine was already cancelled while the flow
                // was showing.
                if (continuation.isActive) {

                    continuation.resume(Unit)
                }
            }
        }
    }

    private companion object {

        private const val TAG = "PlayReviewLauncher"
    }
}
