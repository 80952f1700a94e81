package net.torlazo.radio.tv.ui

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import java.time.Duration
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.tv.TvActivity
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Buttons in the navigation rail. */
private const val RAIL_SIZE = 7

/** TvActivity over the stand-in's catalog, driven the way a remote does: focus, D-pad, select, Back. */
@OptIn(ExperimentalTestApi::class)
abstract class TvShellTest {
    protected val host = PlaybackHost()

    @get:Rule
    val compose = createAndroidComposeRule<TvActivity>()

    @After
    fun closeHost() = host.close()


    /** Lets the app's main looper and the shell's frames catch up. */
    protected fun settle() = repeat(4) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.mainClock.advanceTimeBy(50)
    }

    protected fun press(key: Key) {
        compose.onRoot().performKeyInput { pressKey(key) }
        settle()
    }

    /** Moves focus to [node] and presses the remote's select key. */
    protected fun enter(node: SemanticsNodeInteraction) {
        node.requestFocus()
        settle()
        press(Key.DirectionCenter)
    }

    protected fun enter(description: String, substring: Boolean = false) =
        enter(compose.onNodeWithContentDescription(description, substring))

    /** Opens a rail tab: entering the rail lands on its remembered button, and the D-pad walks to the tab. */
    protected fun openTab(label: String) {
        val tab = compose.onNodeWithContentDescription(label)
        tab.requestFocus()
        settle()
        for (key in listOf(Key.DirectionDown, Key.DirectionUp)) repeat(RAIL_SIZE) {
            if (tab.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Focused) != true) press(key)
        }
        // When focus sits outside the rail the walk may not reach it; then the button is clicked.
        if (tab.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Focused) == true) press(Key.DirectionCenter) else tab.performClick()
        settle()
    }

    /** The remote's Back key, as the window delivers it (unconsumed by Compose, it reaches the activity). */
    protected fun back() {
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach {
            compose.activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK))
        }
        settle()
    }

    /** Scrolls the screen's outer list until [matcher] is composed. */
    protected fun scrollTo(matcher: SemanticsMatcher) {
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(matcher)
        settle()
    }

    /** Waits (in real time too, for the stores' writes) until a node matches [matcher]. */
    protected fun waitFor(matcher: SemanticsMatcher) =
        host.waitUntil("$matcher") { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Starts [id] and waits until playback reports it (not until the stream plays). */
    protected fun select(id: String) {
        host.playback.playStation(host.station(id)!!)
        host.waitUntil("$id selected") { host.state.stationId == id }
        settle()
    }
}
