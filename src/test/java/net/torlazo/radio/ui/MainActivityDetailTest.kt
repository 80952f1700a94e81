/*
 * Launches MainActivity with a Compose rule, against a PlaybackHost that is built when the test
 * object is constructed, before the rule starts the activity. Each test then drives the phone UI
 * by test tags and string resources and checks what the UI produced: view model state, stores,
 * started intents, the clipboard, alarms and permission requests. Effects that land asynchronously
 * are polled with await, which wraps host.waitUntil. The view model is fetched again from the
 * activity on each use. Tests that change global state, such as the app locales or the wake alarm,
 * undo it before they return.
 */
package net.torlazo.radio.ui

import android.Manifest
import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.os.LocaleListCompat
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.MainActivity
import net.torlazo.radio.R
import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.data.local.CatalogCacheStore
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.review.reviewPreferencesDataStore
import net.torlazo.radio.stubs.ShadowReviewManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** MainActivity's detail, report, session-tool, settings, permission and review jobs. */
@RunWith(RobolectricTestRunner::class)
class MainActivityDetailTest {
    /** Built before the activity launches; the first-run country setup is done, review stats start empty. */
    private val host = PlaybackHost().also {
        // The writes run inside runBlocking in the field initializer, so they finish before the
        // activity reads the stores.
        runBlocking {
            it.container.userPreferencesRepository.completeStationCountryOnboarding(StationCountryPreferences.DEFAULT)
            it.app.reviewPreferencesDataStore.edit { prefs -> prefs.clear() }
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = host.close()

    /**
     * Each access goes through ViewModelProvider on the current activity, so after recreate() it
     * returns the new activity's view model.
     */
    private val viewModel get() = ViewModelProvider(compose.activity)[RadioPlayerViewModel::class.java]

    /**
     * Resolves strings through the activity, so expected texts follow the activity's current
     * locale.
     */
    private fun text(id: Int) = compose.activity.getString(id)

    private fun await(what: String, done: () -> Boolean) = host.waitUntil(what, done = done)

    /** Pauses and resumes the activity, as a return from another app does. */
    private fun resumeAgain() {
        // Dropping to STARTED and going back to RESUMED runs the activity's resume again. The
        // wake-alarm and review tests rely on that resume pass.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    /**
     * Clicks the details button inside the given row. The match combines content description and
     * row ancestor because every row carries the same details description.
     */
    private fun openDetail(id: String) {
        compose.onNodeWithTag("tab_stations").performClick()
        await("row $id") { compose.onAllNodes(hasTestTag("station_row_$id")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(text(R.string.station_details)) and hasAnyAncestor(hasTestTag("station_row_$id")))
            .performClick()
        compose.onNodeWithTag("station_detail_screen").assertExists()
    }

    @Test
    fun stationDetailShowsSimilarStationsAndOpensWebsite() {
        // The stand-in's stations, with a website for A and C sharing A's genre.
        val repository = host.container.stationRepository
        // Copies of three catalog stations: A gets a homepage, and C is given category Jazz.
        val stations = listOf("stub-tone-a", "stub-tone-b", "stub-tone-c").map { host.station(it)!! }.map {
            when (it.id) {
                "stub-tone-a" -> it.copy(homepageUrl = "https://tone-a.example/")
                "stub-tone-c" -> it.copy(category = "Jazz")
                else -> it
            }
        }
        // Writes the edited list to the catalog cache and reloads without a remote refresh, so the
        // repository serves these copies.
        CatalogCacheStore(host.app.filesDir.resolve("catalog")).write(stations)
        runBlocking { repository.initialize(refreshRemote = false) }
        // Waits until the view model's station list includes the homepage before opening the
        // detail page.
        await("website in catalog") { viewModel.uiState.value.allStations.any { it.homepageUrl != null } }

        openDetail("stub-tone-a")
        val similar = hasAnyAncestor(hasTestTag("station_detail_similar"))
        // C appears under similar stations and B does not, because only C shares A's category.
        compose.onNode(hasText("Stub Tone C") and similar).assertExists()
        compose.onNode(hasText("Stub Tone B") and similar).assertDoesNotExist()

        compose.onNodeWithTag("station_detail_website").performScrollTo().performClick()
        // nextStartedActivity returns the intent the website button started.
        val view = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://tone-a.example/", view.dataString)

        // A similar station's details replace the page.
        compose.onNode(hasContentDescription(text(R.string.station_details)) and hasAnyAncestor(hasTestTag("station_row_stub-tone-c")))
            .performScrollTo().performClick()
        await("detail of C") { viewModel.stationDetailId.value == "stub-tone-c" }
        // C has no homepage, so its detail page shows no website button.
        compose.onNodeWithTag("station_detail_website").assertDoesNotExist()
    }

    @Test
    fun reportSheetCopiesAndSharesTheReport() {
        // B's streams are gone (404): the last failure goes into the report's technical details.
        host.server.failingStatus = 404
        // Both the main path and the mirror path return 404, so playing B fails on every source.
        host.server.failingPaths += listOf("/stream/stub-tone-b", "/stream/stub-tone-b-mirror")
        openDetail("stub-tone-b")
        compose.onNodeWithTag("station_detail_play").performClick()
        // Waits for a diagnostics event recording B's 404, so the report has a failure to include.
        await("B failed") { host.container.playbackDiagnostics.events.value.any { it.stationId == "stub-tone-b" && it.httpStatus == 404 } }
        compose.onNodeWithTag("station_detail_report").performScrollTo().performClick()
        compose.onNodeWithTag("station_report_sheet").assertExists()
        // Technical details are switched on before copying, so the clip contains the failure line.
        compose.onNodeWithTag("report_include_technical").performScrollTo().performClick()

        compose.onNodeWithTag("report_copy").performScrollTo().performClick()
        val clip = host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, "Stub Tone B" in clip && "stub-tone-b" in clip && "failure=SOURCE_UNAVAILABLE http=404" in clip)
        // A reason is picked after copying, so only the share intent below is sent with it.
        compose.onNodeWithTag("report_reason_WRONG_NAME").performScrollTo().performClick()

        compose.onNodeWithTag("report_share").performScrollTo().performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Reads the wrapped send intent through the deprecated single-argument overload.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue("Stub Tone B" in send.getStringExtra(Intent.EXTRA_TEXT)!!)

        compose.onNodeWithText(text(R.string.action_close)).performScrollTo().performClick()
        // Closing the sheet clears the report state in the view model.
        await("report closed") { viewModel.stationReport.value == null }
    }

    @Test
    fun sleepTimerSetShowsRemainingAndCancels() {
        compose.onNodeWithTag("session_tools").performClick()
        compose.onNodeWithTag("session_tools_sheet").assertExists()
        compose.onNodeWithTag("sleep_timer_remaining").assertDoesNotExist()

        // Picking 15 minutes must start the timer and record 15 as the chosen length.
        compose.onNodeWithTag("sleep_timer_15").performClick()
        await("timer running") { viewModel.uiState.value.sleepTimer.isActive }
        compose.onNodeWithTag("sleep_timer_remaining").assertExists()
        assertEquals(15, viewModel.uiState.value.sleepTimer.selectedPresetMinutes)

        // Off cancels the timer and removes the remaining-time line.
        compose.onNodeWithTag("sleep_timer_off").performClick()
        await("timer cancelled") { !viewModel.uiState.value.sleepTimer.isActive }
        compose.onNodeWithTag("sleep_timer_remaining").assertDoesNotExist()
    }

    @Test
    fun wakeAlarmFollowsExactAlarmPermission() {
        // Exact alarms are denied before the sheet opens, so the sheet reads the denied state when
        // it appears.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val alarms = shadowOf(host.app.getSystemService(AlarmManager::class.java))
        compose.onNodeWithTag("tab_stations").performClick()
        await("rows") { compose.onAllNodes(hasTestTag("station_row_stub-tone-a")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("station_row_stub-tone-a").performClick()
        // The wake alarm is set up from the player tab once a station is selected.
        await("station selected") { viewModel.uiState.value.selectedStation?.id == "stub-tone-a" }
        compose.onNodeWithTag("tab_player").performClick()
        compose.onNodeWithTag("session_tools").performClick()
        compose.onNodeWithTag("wake_alarm_entry").performClick()

        // Denied: the sheet says so, cannot enable, and its button opens the system page.
        compose.onNodeWithTag("wake_alarm_sheet").assertExists()
        compose.onNodeWithText(text(R.string.wake_alarm_permission_needed)).assertExists()
        compose.onNodeWithTag("wake_alarm_enable").assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.wake_alarm_permission_action)).performScrollTo().performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(host.app).nextStartedActivity.action)

        // Granted outside the app: the resume picks it up, and enabling schedules the alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        resumeAgain()
        compose.onNodeWithText(text(R.string.wake_alarm_permission_ok)).assertExists()
        compose.onNodeWithTag("wake_alarm_enable").performScrollTo().performClick()
        // Waits for both a scheduled alarm and the sheet having closed.
        await("alarm scheduled") { alarms.peekNextScheduledAlarm() != null && !viewModel.uiState.value.showWakeAlarmSheet }
        val config = runBlocking { host.container.userPreferencesRepository.preferences.first().wakeAlarm }
        assertTrue(config.enabled)
        // The scheduled trigger time must equal the stored next trigger.
        assertEquals(config.nextTriggerEpochMs, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // Disables the alarm, so the scheduled alarm and the stored setting do not outlast the
        // test.
        runBlocking { host.container.wakeAlarmCoordinator.disable() }
    }

    @Test
    fun settingsPagesOpenAndGoBack() {
        compose.onNodeWithTag("tab_settings").performClick()
        // For each page, the page title shows and the list row disappears; settings_back brings
        // the row back.
        mapOf(
            "settings_about" to R.string.about_title,
            "settings_privacy" to R.string.privacy_title,
            "settings_help" to R.string.help_title,
            "settings_diagnostics" to R.string.diagnostics_title,
        ).forEach { (row, title) ->
            compose.onNodeWithTag(row).performScrollTo().performClick()
            compose.onNodeWithText(text(title)).assertExists()
            compose.onNodeWithTag(row).assertDoesNotExist()
            compose.onNodeWithTag("settings_back").performClick()
            compose.onNodeWithTag(row).assertExists()
        }
        // Privacy links the policy.
        compose.onNodeWithTag("settings_privacy").performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.privacy_open)).performClick()
        // The privacy page's open action starts an intent whose data is PrivacyPolicyUrl.VALUE.
        assertEquals(PrivacyPolicyUrl.VALUE, shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.onNodeWithTag("settings_back").performClick()
        compose.onNodeWithTag("settings_station_countries").performScrollTo().performClick()
        compose.onNodeWithTag("station_countries_screen").assertExists()
        // System back leaves the page, not the Settings tab.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithTag("settings_screen").assertExists()
        // The main tab remains Settings after the system back.
        assertEquals(MainTab.Settings, viewModel.uiState.value.mainTab)
    }

    @Test
    fun choosingSlovenianInSettingsShowsTheAppInSlovenian() {
        compose.onNodeWithTag("tab_settings").performClick()
        compose.onNodeWithText("Slovenian").performScrollTo().performClick()
        // Robolectric's LocaleManager only keeps the app's locales; a device then recreates the activity with them, as here.
        val tags = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        try {
            // The "+" prefix adds the chosen locale to the existing qualifiers, so the recreated
            // activity loads that locale's resources. The finally block clears the app locales
            // whatever happens.
            RuntimeEnvironment.setQualifiers("+$tags")
            compose.activityRule.scenario.recreate()
            compose.onNodeWithText("Slovenščina").performScrollTo().assertExists()
        } finally {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
    }

    @Test
    fun playbackRequestsNotificationPermission() {
        compose.onNodeWithTag("tab_stations").performClick()
        await("rows") { compose.onAllNodes(hasTestTag("station_row_stub-tone-b")).fetchSemanticsNodes().isNotEmpty() }
        // No permission is requested before anything plays.
        assertNull(shadowOf(compose.activity).lastRequestedPermission)
        compose.onNodeWithTag("station_row_stub-tone-a").performClick()
        await("permission requested") { shadowOf(compose.activity).lastRequestedPermission != null }
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        // The answer, granted here, clears the flag; a later play finds it granted and asks no more.
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Delivers a granted result straight to the activity, as the system dialog would.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        await("handled") { !viewModel.uiState.value.needsNotificationPermission }
        compose.onNodeWithTag("station_row_stub-tone-a").performClick()
        // Gives the second play time to request the permission again if it were going to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.waitForIdle()
        assertFalse(viewModel.uiState.value.needsNotificationPermission)
        // The last request is still the first one, which proves no second request was made.
        assertSame(request, shadowOf(compose.activity).lastRequestedPermission)
    }

    /**
     * The shadow replaces the review manager factory, and listing the Play review package lets
     * Robolectric apply shadows to classes in it.
     */
    @Test
    @Config(shadows = [ShadowReviewManagerFactory::class], instrumentedPackages = ["com.google.android.play.core.review"])
    fun resumeOffersReviewOnlyWhenEligibleOnAListScreen() {
        val review = host.container.reviewEligibilityRepository
        fun lastAttempt() = runBlocking { review.stats.first().lastReviewAttemptAt }
        fun resumeAndSettle() {
            resumeAgain()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
        // The launch's refresh from the catalog setting's address fails here, and its warning
        // would block the offer: once it is over, reload the catalog from the cache.
        runBlocking {
            // Lets the failing refresh finish first, then reloads from the cache, so the warning
            // it raised can clear.
            host.container.stationRepository.refresh()
            host.container.stationRepository.initialize(refreshRemote = false)
        }
        await("no warning") { viewModel.uiState.value.warningMessage == null }

        // Not eligible yet: resuming on the player offers nothing.
        resumeAndSettle()
        assertNull(lastAttempt())

        // Three sessions and half an hour of listening make the stats eligible.
        runBlocking {
            // Bases the three sessions on the last recorded session start, or on now when there is
            // none, and spaces them 30 min (1,800,000 ms) apart.
            val last = review.stats.first().lastSessionStartedAt ?: System.currentTimeMillis()
            (1..3).forEach { review.recordForegroundEntry(last + it * 1_800_000L) }
            // Records 30 min of listening, which together with the three sessions is expected to
            // make the stats eligible.
            review.recordListeningDelta(1_800_000L)
        }
        // Settings is not a list screen: no offer.
        compose.onNodeWithTag("tab_settings").performClick()
        resumeAndSettle()
        assertNull(lastAttempt())

        // On the player the resume offers the review, which the stand-in shows; the attempt is kept.
        compose.onNodeWithTag("tab_player").performClick()
        resumeAgain()
        // A stored attempt time shows the review was offered on this resume.
        await("review attempt") { lastAttempt() != null }
    }
}
