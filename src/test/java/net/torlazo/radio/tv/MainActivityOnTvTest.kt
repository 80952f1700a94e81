/*
 * Checks the launcher hand-off on a television under Robolectric with television qualifiers. With
 * the Leanback feature reported, creating MainActivity must start TvActivity and finish itself.
 */
package net.torlazo.radio.tv

import android.app.Application
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import net.torlazo.radio.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The launcher's MainActivity on a television hands over to TvActivity in a new task. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class MainActivityOnTvTest {
    @Test
    fun mainActivityStartsTvActivityOnATelevision() {
        // A television's package manager reports the Leanback feature.
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The feature is set before the activity is built because create() is the only lifecycle
        // step driven here, so the hand-off must happen inside it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // If nothing was started, next is null and the component check below throws.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TvActivity::class.java.name, next.component?.className)
        assertTrue(activity.isFinishing)
    }
}
