/*
 * Keeps one observable snapshot of the radio station catalog, filled first from the disk cache or
 * the bundled asset and then replaced by a remote fetch. initialize does the local load on the I/O
 * dispatcher and then, unless told not to, calls refresh. refresh runs under a mutex, writes
 * successful remote results to the cache, and on failure keeps the stations already showing or
 * falls back to the bundled asset. Both paths write the same MutableStateFlow, which catalog
 * exposes read-only and scopedCatalog filters by country preferences.
 */
package net.torlazo.radio.data

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import net.torlazo.radio.data.country.StationCountryPreferences
import net.torlazo.radio.data.country.StationCountryScope
import net.torlazo.radio.data.local.BundledCatalogLoad
import net.torlazo.radio.data.local.BundledStationSource
import net.torlazo.radio.data.local.CatalogCacheStore
import net.torlazo.radio.data.model.CatalogSnapshot
import net.torlazo.radio.data.model.CatalogStatus
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.remote.RemoteCatalogFetcher
import net.torlazo.radio.data.remote.RemoteCatalogLoad

/** Owns bundled snapshot, disk cache, and remote refresh. */
class StationRepository(
    private val bundledSource: BundledStationSource,
    private val cacheStore: CatalogCacheStore,
    private val remoteSource: RemoteCatalogFetcher,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    countryPreferences: Flow<StationCountryPreferences> = flowOf(StationCountryPreferences.DEFAULT),
) {
    // Starts as Loading with no stations, so collectors get a value before initialize has run.
    private val _catalog = MutableStateFlow(
        CatalogSnapshot(
            stations = emptyList(),
            status = CatalogStatus.Loading,
            sourceLabel = "loading",
        ),
    )

    val catalog: StateFlow<CatalogSnapshot> = _catalog.asStateFlow()
    // Unconstrained preferences pass the snapshot through as is; otherwise only the station list
    // is replaced, and status and messages are kept. distinctUntilChanged drops a result equal to
    // the previous one, such as a preference change that leaves the scoped list the same.
    val scopedCatalog: Flow<CatalogSnapshot> = combine(_catalog, countryPreferences) { snapshot, prefs ->
        if (!prefs.isConstraining) snapshot
        else snapshot.copy(stations = StationCountryScope.scope(snapshot.stations, prefs))
    }.distinctUntilChanged()

    // Set only after a successful remote fetch and copied into later snapshots, so an offline
    // snapshot still reports when data was last fresh; the no-data snapshot in initialize leaves
    // it out.
    private var lastSuccessfulRefreshEpochMs: Long? = null

    /** Last bundled-asset load result, or null if none was loaded. */
    private var lastBundledStats: BundledCatalogLoad? = null

    /** Last bundled-asset load result; null until a bundled load has succeeded. */
    fun bundledStats(): BundledCatalogLoad? = lastBundledStats

    // Overlapping refresh calls run one after another, so a second call waits and then fetches
    // again rather than interleaving its state updates with the first.
    private val refreshMutex = Mutex()

    /** Load local sources first, then optionally refresh from the remote catalog. */
    suspend fun initialize(refreshRemote: Boolean = true) {
        withContext(ioDispatcher) {
            // A read that throws becomes null, so a failed cache read falls through to the bundled
            // asset just as an empty cache does.
            val cached = runCatching { cacheStore.read() }.getOrNull()
            if (!cached.isNullOrEmpty()) {
                _catalog.value = CatalogSnapshot(
                    stations = cached,
                    status = CatalogStatus.Ready,
                    sourceLabel = "cache",
                    lastSuccessfulRefreshEpochMs = lastSuccessfulRefreshEpochMs,
                )
            } else {
                val bundled = runCatching { bundledSource.loadStations() }.getOrNull()
                // Stored even when null, so a failed bundled load is recorded as well.
                lastBundledStats = bundled
                if (bundled != null && bundled.stations.isNotEmpty()) {
                    _catalog.value = CatalogSnapshot(
                        stations = bundled.stations,
                        status = CatalogStatus.Ready,
                        sourceLabel = "bundled",
                        lastSuccessfulRefreshEpochMs = lastSuccessfulRefreshEpochMs,
                    )
                } else {
                    // Neither the cache nor the bundled asset gave stations; a later successful
                    // refresh can still replace this snapshot.
                    _catalog.value = CatalogSnapshot(
                        stations = emptyList(),
                        status = CatalogStatus.ErrorWithoutData,
                        sourceLabel = "none",
                        errorMessage = "Catalog unavailable",
                    )
                }
            }
            // Make bundled stats available even when the cache supplied the catalog.
            if (lastBundledStats == null) {
                // Runs when the cache supplied the catalog or the earlier bundled load failed; a
                // failure here leaves the stats null.
                lastBundledStats = runCatching { bundledSource.loadStations() }.getOrNull()
            }
        }
        if (refreshRemote) {
            // Called outside the I/O context; refresh switches dispatchers itself for the fetch
            // and the cache write.
            refresh()
        }
    }

    /** Refresh remote catalog while keeping stale data visible on failure. */
    suspend fun refresh(): Result<RemoteCatalogLoad> = refreshMutex.withLock {
        // Status depends on whether stations are showing: Refreshing keeps the list and clears
        // both messages, while Loading clears only the error.
        val currentStations = _catalog.value.stations
        if (currentStations.isNotEmpty()) {
            _catalog.update { it.copy(status = CatalogStatus.Refreshing, warningMessage = null, errorMessage = null) }
        } else {
            _catalog.update { it.copy(status = CatalogStatus.Loading, errorMessage = null) }
        }
        val result = withContext(ioDispatcher) {
            // Any exception from the fetch is captured in the Result, which is also the value
            // refresh returns.
            runCatching { remoteSource.fetchCatalog() }
        }
        result.onSuccess { load ->
            withContext(ioDispatcher) { cacheStore.write(load.stations) }
            // The timestamp is taken after the cache write, when the fetch has fully succeeded.
            lastSuccessfulRefreshEpochMs = nowMs()
            _catalog.value = CatalogSnapshot(
                stations = load.stations,
                status = CatalogStatus.Ready,
                sourceLabel = load.sourceLabel,
                lastSuccessfulRefreshEpochMs = lastSuccessfulRefreshEpochMs,
            )
        }.onFailure { error ->
            val stale = _catalog.value
            // Stale stations stay visible; the failure goes into warningMessage rather than
            // errorMessage so the data is still shown.
            if (stale.stations.isNotEmpty()) {
                // Built anew rather than copied, so an old errorMessage is dropped while the stale
                // source label stays.
                _catalog.value = CatalogSnapshot(
                    stations = stale.stations,
                    status = CatalogStatus.OfflineWithData,
                    sourceLabel = stale.sourceLabel,
                    warningMessage = error.message ?: "Refresh failed",
                    lastSuccessfulRefreshEpochMs = lastSuccessfulRefreshEpochMs,
                )
            } else {
                // Only reached when no stations were showing, for example after initialize found
                // nothing, so the bundled asset is tried again as the offline fallback.
                val bundled = withContext(ioDispatcher) {
                    runCatching { bundledSource.loadStations() }.getOrNull()
                }
                lastBundledStats = bundled
                if (bundled != null && bundled.stations.isNotEmpty()) {
                    _catalog.value = CatalogSnapshot(
                        stations = bundled.stations,
                        status = CatalogStatus.OfflineWithData,
                        sourceLabel = "bundled",
                        warningMessage = error.message ?: "Refresh failed",
                        lastSuccessfulRefreshEpochMs = lastSuccessfulRefreshEpochMs,
                    )
                } else {
                    // Neither remote nor bundled data exists; the failure message becomes the
                    // error.
                    _catalog.value = CatalogSnapshot(
                        stations = emptyList(),
                        status = CatalogStatus.ErrorWithoutData,
                        sourceLabel = "none",
                        errorMessage = error.message ?: "Catalog unavailable",
                        lastSuccessfulRefreshEpochMs = lastSuccessfulRefreshEpochMs,
                    )
                }
            }
        }
    }

    // Searches the unscoped catalog, so a station hidden by country preferences is still found;
    // returns the first match for a duplicate id, or null when none matches.
    fun findById(id: String): RadioStation? =
        _catalog.value.stations.firstOrNull { it.id == id }
}
