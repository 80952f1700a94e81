/*
 * Stand-in for the Play Store's in-app review service, which only a device with the signed Play
 * Store has. Tests that name this shadow (with com.google.android.play.core.review among
 * Robolectric's instrumented packages) get Play's own FakeReviewManager from
 * ReviewManagerFactory.create: it answers requestReviewFlow with a ReviewInfo and completes
 * launchReviewFlow without showing anything, as the app's PlayReviewLauncher expects.
 */
package net.torlazo.radio.stubs

import android.content.Context
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    companion object {
        @JvmStatic
        @Implementation
        fun create(context: Context): ReviewManager = FakeReviewManager(context)
    }
}
