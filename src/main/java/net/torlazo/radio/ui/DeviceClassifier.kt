package net.torlazo.radio.ui

import android.content.Context

/**
 * Classifies the device as [DeviceClass.Phone] or [DeviceClass.Tablet]
 * by its smallest screen width in dp.
 */
object DeviceClassifier {
    /**
     * The threshold is inclusive: 600 dp gives Tablet and 599 dp gives Phone.
     */
    const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    fun decide(smallestScreenWidthDp: Int): DeviceClass =
        if (smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP) DeviceClass.Tablet else DeviceClass.Phone

    fun of(context: Context): DeviceClass =
        decide(context.resources.configuration.smallestScreenWidthDp)
}
