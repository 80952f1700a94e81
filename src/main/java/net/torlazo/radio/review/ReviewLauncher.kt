package net.torlazo.radio.review

import android.app.Activity

/**
 * Abstraction for launching in-app review sequences.
 */
interface ReviewLauncher {
    /**
     * Launch the in-app review UI.
     * @param activity the current activity context
     * @return true if the review flow was successfully launched
     */
    suspend fun launch(activity: Activity): Boolean
}
