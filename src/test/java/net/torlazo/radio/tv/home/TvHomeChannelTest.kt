package net.torlazo.radio.tv.home

import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.DatabaseUtils
import android.media.tv.TvContract
import android.media.tv.TvContract.PreviewPrograms
import android.net.Uri
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.R
import net.torlazo.radio.data.local.CatalogCacheStore
import net.torlazo.radio.playback.PlaybackHost
import net.torlazo.radio.stubs.StubTvProvider
import net.torlazo.radio.userPreferencesDataStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

/**
 * The "Your radio" home-screen channel as a TV runs it: the app against the stand-in TV provider,
 * WorkManager set up as its startup initializer would, the scheduler's delayed work run by
 * advancing the clock.
 */
@RunWith(RobolectricTestRunner::class)
class TvHomeChannelTest {
    private lateinit var host: PlaybackHost
    private val app get() = host.app
    private val prefs get() = host.container.userPreferencesRepository

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(StubTvProvider::class.java, TvContract.AUTHORITY)
        host = PlaybackHost()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // Robolectric leaves the application's process name unset (a device names it after the
        // package), and its clock, not the wall clock, runs the scheduler's delay.
        val config = Configuration.Builder().setDefaultProcessName(app.packageName).setClock { ShadowSystem.currentTimeMillis() }.build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config))
        // The preferences store outlives one test: start as a fresh install.
        runBlocking {
            app.userPreferencesDataStore.edit { it.clear() }
            prefs.ensureStationCountryOnboardingMigration()
        }
    }

    @After
    fun tearDown() = host.close()

    /** Schedules a pass as the app does and runs it: the clock past its delay, until the work is done. */
    private fun sync(reason: String) {
        TvHomeSyncScheduler.schedule(app, reason)
        runScheduledSync()
    }

    private fun runScheduledSync() {
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(TvHomeSyncScheduler.UNIQUE_WORK_NAME).get() }
        host.waitUntil("sync enqueued", stepMs = 0) { work().any { it.state == WorkInfo.State.ENQUEUED } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        host.waitUntil("sync done") { work().all { it.state == WorkInfo.State.SUCCEEDED } }
    }

    private fun rows(uri: Uri): List<ContentValues> = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
        buildList { while (c.moveToNext()) add(ContentValues().also { DatabaseUtils.cursorRowToContentValues(c, it) }) }
    }

    /** Published programs, highest weight first: station id to (row id, title). */
    private fun programs(): List<Pair<String?, Pair<Long, String>>> =
        rows(PreviewPrograms.CONTENT_URI).sortedByDescending { it.getAsInteger(PreviewPrograms.COLUMN_WEIGHT) }.map {
            TvHomeIdentity.stationIdFromProgramKey(it.getAsString(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID)) to
                (it.getAsLong("_id") to it.getAsString(PreviewPrograms.COLUMN_TITLE))
        }

    @Test
    fun syncPublishesUpdatesAndRemovesProgramsAsCatalogAndPreferencesChange() {
        sync(TvHomeSyncScheduler.REASON_TV_STARTUP)
        val channel = rows(TvContract.Channels.CONTENT_URI).single()
        assertEquals(app.getString(R.string.tv_home_channel_your_radio), channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME))
        val first = programs().toMap()
        assertEquals(listOf("stub-tone-a", "stub-tone-b", "stub-tone-c"), programs().map { it.first })
        // Each program opens the player on its station.
        val link = rows(PreviewPrograms.CONTENT_URI).first().getAsString(PreviewPrograms.COLUMN_INTENT_URI)
        assertEquals("radioplayer://play/station/stub-tone-a?source=tv_home", link)
        assertEquals(TvHomeDeepLink.Result.Play("stub-tone-a", "tv_home"), TvHomeDeepLink.parse(link))

        // A favourite moves to the front: the same rows, reweighted.
        runBlocking { prefs.toggleFavorite("stub-tone-c") }
        sync(TvHomeSyncScheduler.REASON_STATE_CHANGE)
        assertEquals(listOf("stub-tone-c", "stub-tone-a", "stub-tone-b"), programs().map { it.first })
        assertEquals(first, programs().toMap())

        // The catalog drops one station and renames another.
        val stations = host.container.stationRepository.catalog.value.stations
        CatalogCacheStore(app.filesDir.resolve("catalog")).write(
            stations.filter { it.id != "stub-tone-b" }.map { if (it.id == "stub-tone-a") it.copy(name = "Tone A Renamed") else it },
        )
        runBlocking { host.container.stationRepository.initialize(refreshRemote = false) }
        sync(TvHomeSyncScheduler.REASON_STATE_CHANGE)
        assertEquals(
            listOf("stub-tone-c" to first.getValue("stub-tone-c"), "stub-tone-a" to (first.getValue("stub-tone-a").first to "Tone A Renamed")),
            programs(),
        )
        assertEquals(1, rows(TvContract.Channels.CONTENT_URI).size)
    }

    @Test
    fun browsableDisabledBroadcastSuppressesTheStationDeletesItsProgramAndResyncs() {
        sync(TvHomeSyncScheduler.REASON_TV_STARTUP)
        val (_, dropped) = programs().first { it.first == "stub-tone-b" }
        app.sendBroadcast(
            Intent(TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED)
                .setPackage(app.packageName)
                .putExtra(TvContract.EXTRA_PREVIEW_PROGRAM_ID, dropped.first),
        )
        host.waitUntil("suppression recorded") {
            runBlocking { prefs.tvHomeSuppressedPrograms.first() } == setOf("your_radio:stub-tone-b")
        }
        host.waitUntil("program deleted") { programs().none { it.first == "stub-tone-b" } }
        // The resync the receiver scheduled keeps the station off the channel.
        runScheduledSync()
        assertEquals(listOf("stub-tone-a", "stub-tone-c"), programs().map { it.first })
    }
}
