/*
 * Decides whether the app runs on a TV or a phone: of() reads the current UI mode and package
 * features, then hands them to decide(), a pure function that needs no Context.
 */
package net.torlazo.radio.tv

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

enum class TvSurface {
    Phone,
    Tv;

    companion object {
        /**
         * Any single signal is enough. For example, UI mode NORMAL with only FEATURE_TELEVISION
         * still yields Tv, and Phone results only when all three are negative.
         */
        fun decide(
            uiModeType: Int,
            hasLeanbackFeature: Boolean,
            hasTelevisionFeature: Boolean,
        ): TvSurface = when {
            uiModeType == Configuration.UI_MODE_TYPE_TELEVISION -> Tv
            hasLeanbackFeature -> Tv
            hasTelevisionFeature -> Tv
            else -> Phone
        }

        fun of(context: Context): TvSurface {
            val mode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // A missing service falls back to UNDEFINED, leaving the decision to the feature
            // flags.
            val currentMode = mode?.currentModeType ?: Configuration.UI_MODE_TYPE_UNDEFINED
            val pm = context.packageManager
            return decide(
                uiModeType = currentMode,
                hasLeanbackFeature = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY),
                hasTelevisionFeature = pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION),
            )
        }
    }
}
