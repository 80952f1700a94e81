/*
 * Reports whether the device supports OpenGL ES 2.0 or newer, answering false when the activity
 * manager is missing or the lookup throws.
 */
package net.torlazo.radio.tv.visualizer

import android.app.ActivityManager
import android.content.Context

internal object TvVisualizerCapabilities {
    fun openGlEs2Supported(context: Context): Boolean = runCatching {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        // The major version sits in the upper 16 bits, so 0x0002_0000 is ES 2.0 and an ES 3.0
        // device's 0x0003_0000 also passes.
        activityManager.deviceConfigurationInfo.reqGlEsVersion >= 0x0002_0000
    }.getOrDefault(false)
}
