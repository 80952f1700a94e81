/*
 * Turns a Snapshot of stations, favorites, recents and suggestions into the browsable MediaItem
 * tree and the playable items that Android Auto shows and plays. Browse requests go through
 * children, which builds the whole child list in childrenUnpaged and then cuts out one page with
 * sanitizePaging and pageList. getItem rebuilds a single node from its id. Playback requests are
 * mapped back to a RadioStation by media id, by the top search hit or by the first queue entry,
 * and StationMediaFactory then builds the playable item. The object holds no mutable state: every
 * result is derived from the Snapshot and Labels passed in, so callers must pass a new Snapshot
 * after the library changes.
 */
package net.torlazo.radio.auto

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.text.Collator
import java.util.Locale
import net.torlazo.radio.data.ArtworkUrlPolicy
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.CountryOption
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.StationCatalogMerger
import net.torlazo.radio.data.StationSearch
import net.torlazo.radio.data.StationSortMode
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.playback.StationMediaFactory
import net.torlazo.radio.ui.PlaybackQueueLogic

/**
 * Maps a station/queue snapshot to the [MediaItem] tree Android Auto renders.
 */
object AutoMediaLibrary {

    /** Labels for the localized browse tree. */
    data class Labels(
        val root: String = "RadioPlayer",
        val recents: String = "Recent stations",
        val favorites: String = "Favorites",
        val categories: String = "Categories",
        val countries: String = "Countries",
        val allStations: String = "All stations",
        val forYou: String = "For you",
        val otherCountry: String = "Other",
        val locale: Locale = Locale.US,
        val favoriteAdd: String = "Add to favorites",
        val favoriteRemove: String = "Remove from favorites",
    )

    /** Immutable state the tree is built from. */
    data class Snapshot(
        val stations: List<RadioStation> = emptyList(),
        val directoryStations: List<RadioStation>? = null,
        val favoriteIds: Set<String> = emptySet(),
        val recentIds: List<String> = emptyList(),
        val forYouStationIds: List<String> = emptyList(),
        val selectedStationId: String? = null,
        val fallbackArtworkUri: String? = null,
    ) {
        /**
         * Built from stations only, never directoryStations; a station present only in the
         * directory is found by stationById. Duplicate ids keep the last station.
         */
        val byId: Map<String, RadioStation> by lazy { stations.associateBy { it.id } }
        /**
         * The categories, countries, all-stations and search paths read this list, so a null
         * directoryStations makes them use stations instead.
         */
        val directory: List<RadioStation> get() = directoryStations ?: stations
    }

    /**
     * Caps the total number of search matches before paging, and is also search's default page
     * size.
     */
    const val MAX_SEARCH_RESULTS = 50
    /**
     * Upper bound that sanitizePaging applies to any page size; a larger size is reduced, not
     * rejected.
     */
    const val MAX_PAGE_SIZE = 100

    fun rootItem(labels: Labels): MediaItem =
        browsable("root", labels.root, MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, contentStyleBrowsable = 1)

    fun rootChildren(labels: Labels, showForYou: Boolean = false): List<MediaItem> = buildList {
        if (showForYou) {
            add(browsable("section:for_you", labels.forYou, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, contentStylePlayable = 2))
        }
        add(browsable("section:favorites", labels.favorites, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, contentStylePlayable = 2))
        add(browsable("section:recents", labels.recents, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, contentStylePlayable = 2))
        add(browsable("section:countries", labels.countries, MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, contentStyleBrowsable = 1))
        add(browsable("section:all", labels.allStations, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, contentStylePlayable = 2))
    }

    fun children(
        parentId: String,
        snapshot: Snapshot,
        labels: Labels,
        page: Int,
        pageSize: Int,
    ): List<MediaItem> {
        // Invalid paging returns an empty list before any children are built. For example, page 2
        // with pageSize 10 returns items 20 to 29 of the unpaged list.
        val paging = sanitizePaging(page, pageSize) ?: return emptyList()
        // The full list is rebuilt on every call and then sliced, so each page request pays for
        // building all the children.
        val full = childrenUnpaged(parentId, snapshot, labels)
        return pageList(full, paging.page, paging.pageSize)
    }

    fun childrenUnpaged(
        parentId: String,
        snapshot: Snapshot,
        labels: Labels,
    ): List<MediaItem> {
        val id = parentId
        return when {
            // For you appears at the root whenever any suggested id exists, even if none of those
            // ids resolves to a station.
            AutoMediaIds.isRoot(id) -> rootChildren(labels, snapshot.forYouStationIds.isNotEmpty())
            // Ids missing from byId are dropped. Repeated ids are not removed, so a repeated id
            // shows its station twice.
            id == "section:for_you" ->
                snapshot.forYouStationIds.mapNotNull { snapshot.byId[it] }
                    .map { stationBrowseItem(it, snapshot.fallbackArtworkUri) }
            // Recents keep the order of recentIds, with repeats removed by uniqueStations.
            id == "section:recents" ->
                uniqueStations(snapshot.recentIds, snapshot.byId)
                    .map { stationBrowseItem(it, snapshot.fallbackArtworkUri) }
            // Favorites come from a set, so their order comes from the catalog comparator. A
            // favorite found only in directoryStations does not appear here.
            id == "section:favorites" ->
                snapshot.favoriteIds.mapNotNull { snapshot.byId[it] }
                    .sortedWith(StationCatalogMerger.stationComparator())
                    .map { stationBrowseItem(it, snapshot.fallbackArtworkUri) }
            // The subtitle is the station count as plain digits, for example "12".
            id == "section:categories" ->
                StationBrowseLogic.categories(snapshot.directory).map { option ->
                    browsable(
                        mediaId = AutoMediaIds.category(option.key),
                        title = option.label,
                        mediaType = MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS,
                        subtitle = option.stationCount.toString(),
                        contentStylePlayable = 2,
                    )
                }
            // Countries are ordered by their localized label, not by code.
            id == "section:countries" ->
                localizedCountryOptions(snapshot.directory, labels).map { (option, label) ->
                    browsable(
                        mediaId = AutoMediaIds.country(option.code),
                        title = label,
                        mediaType = MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS,
                        subtitle = option.stationCount.toString(),
                        contentStylePlayable = 2,
                    )
                }
            // Lists the directory in its given order, without sorting.
            id == "section:all" ->
                snapshot.directory.map { stationBrowseItem(it, snapshot.fallbackArtworkUri) }
            AutoMediaIds.isCategory(id) -> {
                // An id that passes isCategory but gives no key returns an empty folder. It does
                // not fall through to the other cases.
                val key = AutoMediaIds.parseCategoryKey(id) ?: return emptyList()
                StationBrowseLogic.filterAndSort(
                    snapshot.directory,
                    "",
                    emptySet(),
                    key,
                    null,
                    StationSortMode.Recommended,
                    snapshot.favoriteIds,
                    snapshot.recentIds,
                ).map { stationBrowseItem(it, snapshot.fallbackArtworkUri) }
            }
            AutoMediaIds.isCountry(id) -> {
                val code = AutoMediaIds.parseCountryCode(id) ?: return emptyList()
                StationBrowseLogic.filterAndSort(
                    snapshot.directory,
                    "",
                    setOf(code),
                    null,
                    null,
                    StationSortMode.Recommended,
                    snapshot.favoriteIds,
                    snapshot.recentIds,
                ).map { stationBrowseItem(it, snapshot.fallbackArtworkUri) }
            }
            else -> emptyList()
        }
    }

    /**
     * Rebuilds one node from its id, using the same titles as childrenUnpaged. Unknown or
     * unresolvable ids return null.
     */
    fun getItem(mediaId: String, snapshot: Snapshot, labels: Labels): MediaItem? {
        val id = mediaId
        return when {
            AutoMediaIds.isRoot(id) -> rootItem(labels)
            id == "section:recents" ->
                browsable(id, labels.recents, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, contentStylePlayable = 2)
            id == "section:favorites" ->
                browsable(id, labels.favorites, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, contentStylePlayable = 2)
            id == "section:for_you" ->
                browsable(id, labels.forYou, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, contentStylePlayable = 2)
            id == "section:categories" ->
                browsable(id, labels.categories, MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
            id == "section:countries" ->
                browsable(id, labels.countries, MediaMetadata.MEDIA_TYPE_FOLDER_MIXED, contentStyleBrowsable = 1)
            id == "section:all" ->
                browsable(id, labels.allStations, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, contentStylePlayable = 2)
            AutoMediaIds.isCategory(id) -> {
                val key = AutoMediaIds.parseCategoryKey(id) ?: return null
                val option = StationBrowseLogic.categories(snapshot.directory).firstOrNull { it.key == key }
                // A category absent from the current directory still gets a title from
                // displayCategoryLabel. Its subtitle stays null because there is no count.
                val title = option?.label ?: StationBrowseLogic.displayCategoryLabel(key)
                browsable(id, title, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, subtitle = option?.stationCount?.toString(), contentStylePlayable = 2)
            }
            AutoMediaIds.isCountry(id) -> {
                val code = AutoMediaIds.parseCountryCode(id) ?: return null
                // The option is matched case-insensitively, so "de" and "DE" find the same count.
                // The name below uses the code exactly as parsed.
                val option = StationSearch.countries(snapshot.directory).firstOrNull { it.code.equals(code, ignoreCase = true) }
                // The "ZZ" check is case-sensitive, so only the upper-case form gets the Other
                // label.
                val name = if (code == "ZZ") labels.otherCountry
                else CountryDisplayNames.displayName(code, labels.locale)
                browsable(id, name, MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS, subtitle = option?.stationCount?.toString(), contentStylePlayable = 2)
            }
            else -> {
                // Any id that is not a root, section, category or country is treated as a station
                // id. An id that does not parse as one returns null.
                val stationId = AutoMediaIds.parseStationId(id) ?: return null
                // Unlike the favorites and recents folders, this also finds stations present only
                // in directoryStations.
                val station = stationById(snapshot, stationId) ?: return null
                stationBrowseItem(station, snapshot.fallbackArtworkUri)
            }
        }
    }

    /**
     * Searches the whole directory, keeps at most MAX_SEARCH_RESULTS matches and then pages that
     * capped list. With the default page size only page 0 can hold items. Page 1 with pageSize 30
     * returns matches 30 to 49.
     */
    fun search(query: String, snapshot: Snapshot, page: Int = 0, pageSize: Int = MAX_SEARCH_RESULTS): List<MediaItem> {
        val q = query.trim()
        // A blank or whitespace-only query returns nothing instead of matching every station.
        if (q.isEmpty()) return emptyList()
        val paging = sanitizePaging(page, pageSize) ?: return emptyList()
        val matches = StationBrowseLogic.filterAndSort(
            snapshot.directory,
            q,
            emptySet(),
            null,
            null,
            StationSortMode.Recommended,
            snapshot.favoriteIds,
            snapshot.recentIds,
        ).take(MAX_SEARCH_RESULTS)
        return pageList(matches.map { stationBrowseItem(it, snapshot.fallbackArtworkUri) }, paging.page, paging.pageSize)
    }

    /**
     * Resolves a batch of (possibly stripped) requested items into fully
     * playable [MediaItem]s. Returns an empty list if any item cannot be
     * resolved to a known station.
     */
    fun resolvePlayableItems(requested: List<MediaItem>, snapshot: Snapshot): List<MediaItem> {
        if (requested.isEmpty()) return emptyList()
        val out = ArrayList<MediaItem>(requested.size)
        for (item in requested) {
            // One unresolved item discards the whole batch. Callers get either every item
            // resolved, in request order, or nothing.
            val resolved = resolvePlayableItem(item, snapshot) ?: return emptyList()
            out.add(resolved)
        }
        return out
    }

    /**
     * The item is rebuilt from the station. The incoming item contributes only its id, its search
     * query and whether it carries a URI.
     */
    fun resolvePlayableItem(item: MediaItem, snapshot: Snapshot): MediaItem? {
        val station = resolveStationForPlayback(item, snapshot) ?: return null
        return StationMediaFactory.toMediaItem(station, snapshot.fallbackArtworkUri)
    }

    fun resolveStationForPlayback(
        mediaId: String?,
        requestSearchQuery: String?,
        hasRequestMediaUri: Boolean,
        hasLocalUri: Boolean,
        snapshot: Snapshot,
    ): RadioStation? {
        // A parsable station id wins outright. If that station is unknown the result is null, and
        // the request's search query is never consulted.
        AutoMediaIds.parseStationId(mediaId)?.let { return stationById(snapshot, it) }

        val query = requestSearchQuery?.trim().orEmpty()
        if (query.isNotEmpty()) {
            // Only the top-ranked match in search's recommended order is used. A query with no hit
            // returns null.
            val hit = search(query, snapshot, page = 0, pageSize = 1).firstOrNull() ?: return null
            val stationId = AutoMediaIds.parseStationId(hit.mediaId) ?: return null
            return stationById(snapshot, stationId)
        }

        // This point is reached only with a null or blank query. A non-null blank query with no
        // URI on the request means "play something", so the first station in the queue is
        // returned.
        if (requestSearchQuery != null && !hasRequestMediaUri && !hasLocalUri) {
            return playbackQueue(snapshot).firstOrNull()
        }

        if (!hasRequestMediaUri && !hasLocalUri) return null
        return null
    }

    /**
     * Each request field is read defensively. An exception while reading counts as no query or no
     * URI, so the item can still resolve by its id.
     */
    fun resolveStationForPlayback(item: MediaItem, snapshot: Snapshot): RadioStation? {
        val searchQuery = try {
            item.requestMetadata.searchQuery
        } catch (_: Throwable) {
            null
        }
        val hasRequestUri = try {
            item.requestMetadata.mediaUri != null
        } catch (_: Throwable) {
            false
        }
        val hasLocalUri = try {
            item.localConfiguration?.uri != null
        } catch (_: Throwable) {
            false
        }
        return resolveStationForPlayback(
            mediaId = item.mediaId,
            requestSearchQuery = searchQuery,
            hasRequestMediaUri = hasRequestUri,
            hasLocalUri = hasLocalUri,
            snapshot = snapshot,
        )
    }

    /**
     * Prefers the selected station. It falls back to the first resolvable recent id when nothing
     * is selected or the selected id is no longer in stations. Only byId is searched, so stations
     * found only in the directory are never resumed.
     */
    fun resumptionStation(snapshot: Snapshot): RadioStation? =
        snapshot.selectedStationId?.let { snapshot.byId[it] }
            ?: snapshot.recentIds.firstNotNullOfOrNull { snapshot.byId[it] }

    /**
     * Returns one item, or an empty list when no station qualifies.
     */
    fun resumptionMediaItems(snapshot: Snapshot): List<MediaItem> =
        resumptionStation(snapshot)
            ?.let { StationMediaFactory.toMediaItem(it, snapshot.fallbackArtworkUri) }
            ?.let(::listOf)
            .orEmpty()

    /**
     * The queue is built from stations, not from the directory.
     */
    fun playbackQueue(snapshot: Snapshot): List<RadioStation> =
        PlaybackQueueLogic.buildQueue(
            catalog = snapshot.stations,
            favoriteIds = snapshot.favoriteIds,
            recentIds = snapshot.recentIds,
        )

    /**
     * The queue is rebuilt on every call. The neighbour id is mapped back through byId, which
     * comes from the same stations list.
     */
    fun previousStation(snapshot: Snapshot, currentStationId: String?): RadioStation? =
        PlaybackQueueLogic.previousId(playbackQueue(snapshot), currentStationId)?.let(snapshot.byId::get)

    fun nextStation(snapshot: Snapshot, currentStationId: String?): RadioStation? =
        PlaybackQueueLogic.nextId(playbackQueue(snapshot), currentStationId)?.let(snapshot.byId::get)

    /** Builds a playable station [MediaItem] with system-exposed metadata. */
    fun stationBrowseItem(
        station: RadioStation,
        fallbackArtworkUri: String? = null,
    ): MediaItem {
        // The subtitle prefers the country name, then the code. For example, a blank country with
        // code "FR" shows "FR", and if both are blank there is no subtitle.
        val subtitle = station.country?.takeIf { it.isNotBlank() } ?: station.countryCode?.takeIf { it.isNotBlank() }
        // Artwork from ArtworkUrlPolicy wins. The fallback is used only when the policy yields no
        // URL.
        val artwork = ArtworkUrlPolicy.resolve(station.logoUrl, station.posterUrl).url ?: fallbackArtworkUri
        val builder = MediaMetadata.Builder()
            .setTitle(station.name)
            .setSubtitle(subtitle)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
        // A blank or unparsable URL leaves the artwork unset instead of failing the item.
        val artworkUri = safeUri(artwork)
        if (artworkUri != null) builder.setArtworkUri(artworkUri)
        val metadata = builder.build()
        // getItem and resolveStationForPlayback read this id back through
        // AutoMediaIds.parseStationId.
        return MediaItem.Builder()
            .setMediaId(AutoMediaIds.station(station.id))
            .setMediaMetadata(metadata)
            .build()
    }

    /**
     * Builds a folder node that is never playable. It carries extras only when at least one style
     * hint is given.
     */
    fun browsable(
        mediaId: String,
        title: String,
        mediaType: Int,
        subtitle: String? = null,
        contentStyleBrowsable: Int? = null,
        contentStylePlayable: Int? = null,
    ): MediaItem {
        val builder = MediaMetadata.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setIsBrowsable(true)
            .setIsPlayable(false)
            .setMediaType(mediaType)
        val extras = contentStyleExtras(contentStyleBrowsable, contentStylePlayable)
        if (extras != null) builder.setExtras(extras)
        val metadata = builder.build()
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(metadata)
            .build()
    }

    // Android Auto content style hints: 1 = list items, 2 = grid items.
    private fun contentStyleExtras(
        browsableHint: Int?,
        playableHint: Int?,
    ): Bundle? {
        // With no hints no Bundle is created, so the metadata extras stay unset.
        if (browsableHint == null && playableHint == null) return null
        // Any failure while building the Bundle drops the hints, but the caller still builds the
        // item.
        return try {
            Bundle().apply {
                if (browsableHint != null) {
                    putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", browsableHint)
                }
                if (playableHint != null) {
                    putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", playableHint)
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Rejects negative pages and non-positive sizes, and clamps large sizes. For example, (0, 250)
     * becomes (0, 100) and (-1, 10) gives null.
     */
    fun sanitizePaging(page: Int, pageSize: Int): PageRequest? {
        if (page < 0 || pageSize <= 0) return null
        return PageRequest(page = page, pageSize = pageSize.coerceAtMost(MAX_PAGE_SIZE))
    }

    /**
     * Returns one page of the list. For example, 7 items with page 1 and size 5 give items 5 and
     * 6, and page 2 gives an empty list.
     */
    fun <T> pageList(items: List<T>, page: Int, pageSize: Int): List<T> {
        val start = page * pageSize
        if (start >= items.size) return emptyList()
        // The last page is clamped to the end of the list instead of throwing.
        val end = (start + pageSize).coerceAtMost(items.size)
        return items.subList(start, end)
    }

    /**
     * When built by sanitizePaging, page is at least 0 and pageSize is between 1 and
     * MAX_PAGE_SIZE.
     */
    data class PageRequest(
        val page: Int,
        val pageSize: Int,
    )

    private fun localizedCountryOptions(
        stations: List<RadioStation>,
        labels: Labels,
    ): List<Pair<CountryOption, String>> {
        /**
         * "ZZ" takes the Other label from Labels. Every other code is named in labels.locale.
         */
        val pairs = StationSearch.countries(stations).map { option ->
            val label = if (option.code == "ZZ") labels.otherCountry
            else CountryDisplayNames.displayName(option.code, labels.locale)
            option to label
        }
        // Sort by the localized label. Fall back to a cheap, null-safe comparator
        // if no Collator can be created (keeps this robust on any JVM/locale).
        val collator = runCatching { Collator.getInstance(labels.locale) }.getOrNull()
        return if (collator != null) {
            pairs.sortedWith(compareBy(collator) { (_, label) -> label })
        } else {
            pairs.sortedBy { (_, label) -> label.lowercase(Locale.ROOT) }
        }
    }

    /**
     * Keeps the first occurrence of each id and preserves order, so [b, a, b] gives b then a. An
     * id is marked as seen even when it has no station.
     */
    private fun uniqueStations(ids: List<String>, byId: Map<String, RadioStation>): List<RadioStation> {
        val seen = LinkedHashSet<String>()
        val result = ArrayList<RadioStation>()
        for (id in ids) {
            if (!seen.add(id)) continue
            byId[id]?.let(result::add)
        }
        return result
    }

    /**
     * byId is checked first. The directory fallback takes the last match, the same rule byId uses
     * for duplicate ids.
     */
    private fun stationById(snapshot: Snapshot, id: String): RadioStation? =
        snapshot.byId[id] ?: snapshot.directoryStations?.lastOrNull { it.id == id }

    /**
     * Returns null for a null or blank string, or when Uri.parse throws.
     */
    private fun safeUri(url: String?): Uri? =
        url?.takeIf { it.isNotBlank() }?.let { runCatching { Uri.parse(it) }.getOrNull() }
}
