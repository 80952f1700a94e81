package net.torlazo.radio.tv

import android.app.ActivityManager
import android.content.Context

import androidx.core.content.ContextCompat

import net.torlazo.radio.BuildConfig

/** Resolves the TV RAM tier and the image-cache budget for that tier. */
object TvMemoryPolicy {
    /**
     * Volatile so a toggle made on one thread is seen by memoryClass on another.
     */
    @Volatile
    private var debugForceLowRam = false

    /** Debug builds only: simulate a low-RAM device. */
    fun setDebugForceLowRam(force: Boolean) {
        if (BuildConfig.DEBUG) debugForceLowRam = force
    }

    fun memoryClass(context: Context): TvMemoryClass {
        // The build check is repeated so the flag never applies outside debug builds.
        val debugForce = BuildConfig.DEBUG && debugForceLowRam
        val activityManager = ContextCompat.getSystemService(context.applicationContext, ActivityManager::class.java)
        // If no ActivityManager is available, the device is treated as REGULAR.
        return if (debugForce || activityManager?.isLowRamDevice == true) {
            TvMemoryClass.LOW_RAM
        } else {
            TvMemoryClass.REGULAR
        }
    }

    /** Fraction of available memory given to the image memory cache. */
    fun imageMemoryCachePercent(memoryClass: TvMemoryClass): Double = when (memoryClass) {
        TvMemoryClass.REGULAR -> 0.20
        TvMemoryClass.LOW_RAM -> 0.10
    }

    /** Hard ceiling on the image disk cache. */
    fun imageDiskCacheMaxSizeBytes(memoryClass: TvMemoryClass): Long = when (memoryClass) {
        // 128 MiB is 134,217,728 bytes. Low-RAM devices get 48 MiB, which is 50,331,648 bytes.
        TvMemoryClass.REGULAR -> 128L * 1024 * 1024
        TvMemoryClass.LOW_RAM -> 48L * 1024 * 1024
    }
}
