/*
 * Stand-in for the end of the app's process under Robolectric. Robolectric builds
 * Test<ApplicationName> from the test classpath in place of the manifest's application, so every
 * Robolectric test runs the real RadioPlayerApplication. The system part of binding the playback
 * service is Robolectric's own (surefire sets robolectric.bindRealServices: a bindService creates
 * the declared service and hands over its binder). A device ends the process; here, after each
 * test, onTerminate releases the app's MediaController, and idling the main looper lets
 * Robolectric unbind and destroy the service, so its media session is gone before the next test.
 */
package net.torlazo.radio

import android.os.Looper
import java.lang.reflect.Method
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

class TestRadioPlayerApplication : RadioPlayerApplication(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        onTerminate()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
