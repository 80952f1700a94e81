/*
 * Sends the debug force-low-RAM broadcast on and then off, and checks that the memory class and
 * the image loader's cache budget follow it. A new loader is built after each broadcast to read
 * the current budget. In low-RAM mode the memory cache is half the regular size and the disk cache
 * is 48 MiB. Back in regular mode the disk cache is 128 MiB.
 */
package net.torlazo.radio.tv

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import net.torlazo.radio.ForceLowRamReceiver
import net.torlazo.radio.RadioPlayerApplication
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TvMemoryPolicyTest {
    @Test
    fun forceLowRamBroadcastSetsTheLowRamClassAndTheApplicationsImageCacheBudget() {
        val app = ApplicationProvider.getApplicationContext<RadioPlayerApplication>()
        fun broadcast(intent: Intent) {
            app.sendBroadcast(intent)
            // Idling the main looper delivers the broadcast to its receiver before the asserts
            // read the policy.
            shadowOf(Looper.getMainLooper()).idle()
        }
        val regular = app.newImageLoader(app)
        broadcast(Intent("com.example.radio.debug.FORCE_LOW_RAM"))
        assertEquals(TvMemoryClass.LOW_RAM, TvMemoryPolicy.memoryClass(app))
        val low = app.newImageLoader(app)
        // The size is compared as a ratio to the loader built first, so the check holds on any
        // memory size.
        assertEquals(0.5, low.memoryCache!!.maxSize.toDouble() / regular.memoryCache!!.maxSize, 0.001)
        assertEquals(48L * 1024 * 1024, low.diskCache!!.maxSize)

        broadcast(Intent("com.example.radio.debug.FORCE_LOW_RAM").putExtra(ForceLowRamReceiver.EXTRA_ENABLED, false))
        assertEquals(TvMemoryClass.REGULAR, TvMemoryPolicy.memoryClass(app))
        assertEquals(128L * 1024 * 1024, app.newImageLoader(app).diskCache!!.maxSize)
    }
}
