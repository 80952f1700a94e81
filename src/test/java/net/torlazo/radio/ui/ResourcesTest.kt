/*
 * Checks under Robolectric that the app's resource ids resolve to real values: the name string,
 * the theme the manifest gives the application, an attribute of that theme and the launcher logo.
 * It then checks that Compose's stringResource shows that same name on screen. The compose rule
 * starts a ComponentActivity before the test body runs, so setContent can be called at once.
 */
package net.torlazo.radio.ui

import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import net.torlazo.radio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The packed resources: R.java's ids resolve to the app's strings, theme and art under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun resourcesKeepTheirIdsAndShowInCompose() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Radio Player", context.getString(R.string.app_name))
        assertEquals(R.style.Theme_RadioPlayer, context.applicationInfo.theme)
        // Styled attributes resolve against the context's current theme, so this has to come
        // before obtainStyledAttributes.
        context.setTheme(R.style.Theme_RadioPlayer)
        val attrs = context.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.windowActionBar))
        // The default of true means a theme that leaves windowActionBar unset fails here too, not
        // only one that sets it to true.
        assertEquals(false, attrs.getBoolean(0, true))
        // The TypedArray goes back to the framework's pool and must not be read after this.
        attrs.recycle()
        val logo = context.resources.getDrawable(R.drawable.radioplayer_logo_192, context.theme)
        // A width above zero shows the id led to a drawable that actually decoded, not just to an
        // entry in R.
        assertTrue(logo.intrinsicWidth > 0)

        compose.setContent { MaterialTheme { Text(stringResource(R.string.app_name)) } }
        // The node only exists if stringResource resolved R.string.app_name to the same text the
        // Context gave.
        compose.onNodeWithText("Radio Player").assertExists()
    }
}
