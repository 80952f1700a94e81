/*
 * Drives StationRepository with a bundled asset, an on-disk cache in a temporary folder and a stub
 * HTTP server serving the remote catalog. Each test calls initialize, then refresh, and reads the
 * catalog snapshot after each step to check its source label, status, warning and error. The cases
 * are a good refresh that is cached for the next start, a failed refresh that keeps the stations
 * on screen, and a corrupt cache or malformed remote that falls back to the bundled list or, with
 * nothing to fall back on, reports an error.
 */
package net.torlazo.radio.data

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import net.torlazo.radio.data.local.AssetBundledStationSource
import net.torlazo.radio.data.local.CatalogCacheStore
import net.torlazo.radio.data.model.CatalogStatus
import net.torlazo.radio.data.remote.RemoteStationSource
import net.torlazo.radio.stubs.StubRadioServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StationRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new temporary folder for each test instance, deleted in tearDown, so no cache carries over
     * between tests.
     */
    private val dir: File = Files.createTempDirectory("catalog").toFile()
    private val server = StubRadioServer()
    private val client = OkHttpClient()

    @After
    fun tearDown() {
        server.close()
        dir.deleteRecursively()
    }

    /**
     * Each call builds a new repository over the same folder, which is how these tests model an
     * app restart.
     */
    private fun repository(url: String = server.catalogUrl, asset: String = "stations.json") = StationRepository(
        AssetBundledStationSource(context.assets, asset),
        CatalogCacheStore(dir),
        RemoteStationSource(client, url),
    )

    @Test
    fun loadsBundledCatalogThenRefreshesAndCachesRemote() = runBlocking {
        val repo = repository()
        // refreshRemote = false leaves the first snapshot on the bundled list, with no network
        // call.
        repo.initialize(refreshRemote = false)
        val bundled = repo.catalog.value
        assertEquals(CatalogStatus.Ready, bundled.status)
        assertEquals("bundled", bundled.sourceLabel)
        // The bundled asset is expected to hold six stations, all curated, and bundledStats counts
        // the same six raw entries.
        assertEquals(6, bundled.stations.size)
        assertTrue(bundled.stations.all { it.isCurated })
        assertEquals(6, repo.bundledStats()?.rawCount)

        // refresh replaces the bundled list with the server's catalog, whose stream URLs point at
        // the stub server.
        assertTrue(repo.refresh().isSuccess)
        val remote = repo.catalog.value
        assertEquals("remote", remote.sourceLabel)
        assertEquals(server.streamUrl("stub-tone-a"), repo.findById("stub-tone-a")?.streamUrl)
        assertTrue(remote.lastSuccessfulRefreshEpochMs != null)

        // A new repository starts from the cache the refresh wrote.
        val restarted = repository()
        restarted.initialize(refreshRemote = false)
        // The restart reads what refresh wrote to the cache, while bundledStats still reports the
        // six bundled stations.
        assertEquals("cache", restarted.catalog.value.sourceLabel)
        assertEquals(remote.stations, restarted.catalog.value.stations)
        assertEquals(6, restarted.bundledStats()?.stations?.size)
    }

    @Test
    fun failedRefreshKeepsStationsAndSetsWarning() = runBlocking {
        val repo = repository()
        // The default initialize also refreshes, so the shown list is expected to be the remote
        // catalog's three stations, not the six bundled ones.
        repo.initialize()
        val shown = repo.catalog.value.stations
        assertEquals(3, shown.size)

        // The stub answers this path with an error status, which the warning is expected to quote
        // as 503.
        server.failingPaths += "/catalog.json"
        val result = repo.refresh()
        assertTrue(result.isFailure)
        val snapshot = repo.catalog.value
        // A failure with stations already shown gives OfflineWithData: stations kept, a warning
        // set and the error left null.
        assertEquals(CatalogStatus.OfflineWithData, snapshot.status)
        assertEquals(shown, snapshot.stations)
        assertTrue(snapshot.warningMessage!!.contains("503"))
        assertNull(snapshot.errorMessage)

        server.failingPaths.clear()
        // A later good refresh clears the warning.
        repo.refresh()
        assertNull(repo.catalog.value.warningMessage)
    }

    @Test
    fun corruptCacheFallsBackAndMalformedRemoteIsAFailure() = runBlocking {
        // Truncated JSON, so the cache can't be used at start.
        File(dir, CatalogCacheStore.FILE_NAME).writeText("{\"stations\": [ {\"id\": ")
        val malformed = File(dir, "broken.json").apply { writeText("<html>not json</html>") }
        // The stub serves HTML in place of the catalog, so the remote refresh fails as malformed.
        StubRadioServer(catalogFile = malformed).use { broken ->
            val repo = repository(url = broken.catalogUrl)
            repo.initialize()
            val snapshot = repo.catalog.value
            // With both cache and remote failing, the bundled list is shown with a warning.
            assertEquals("bundled", snapshot.sourceLabel)
            assertEquals(CatalogStatus.OfflineWithData, snapshot.status)
            assertTrue(snapshot.warningMessage != null)

            // Nothing cached and no bundled asset: the failure becomes an error without data.
            File(dir, CatalogCacheStore.FILE_NAME).delete()
            // An asset name that doesn't exist leaves no bundled list to fall back on.
            val empty = repository(url = broken.catalogUrl, asset = "missing.json")
            empty.initialize()
            assertEquals(CatalogStatus.ErrorWithoutData, empty.catalog.value.status)
            assertTrue(empty.catalog.value.errorMessage != null)
            // bundledStats is null when the asset couldn't be read.
            assertNull(empty.bundledStats())
        }
    }
}
