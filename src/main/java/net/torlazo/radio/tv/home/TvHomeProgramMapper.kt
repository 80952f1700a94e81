package net.torlazo.radio.tv.home

import java.util.Locale

import net.torlazo.radio.data.ArtworkUrlPolicy
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation

/**
 * Pure projection of a loaded [RadioStation] into the provider-facing
 * [TvHomeDesiredProgram]:
 * identity = the station id, playback link = the play deep link,
 * display title = the station name (or its id when blank),
 * metadata = `"<country> · <category>"`.
 */
object TvHomeProgramMapper {
    /**
     * Priority example: with rowSize 16, rank 0 gives 16 and rank 15 gives 1. A rank of 16 or more
     * is clamped to 1.
     */
    fun map(
        station: RadioStation,
        rank: Int,
        rowSize: Int,
        locale: Locale = Locale.getDefault(),
        source: String = "tv_home",
    ): TvHomeDesiredProgram {
        // A blank or whitespace-only name falls back to the station id, so the title is never
        // empty.
        val name = station.name.trim()
        return TvHomeDesiredProgram(
            stationId = station.id,
            title = name.ifEmpty { station.id },
            description = describe(station, locale),
            artworkUri = ArtworkUrlPolicy.resolveForStation(
                station.logoUrl,
                station.posterUrl,
            ),
            intentUri = TvHomeDeepLink.buildPlayUri(station.id, source),
            // Rank 0 is the top of the list → highest priority; priorities
            // stay strictly positive.
            weight = (rowSize - rank).coerceAtLeast(1),
        )
    }

    /**
     * "<country> · <category>" with either part omitted if unknown, null when
     * neither is available — country code → localized name via
     * [CountryDisplayNames], falling back to the raw country name; category
     * via the shared display-category labeler applied to the station's first
     * category key.
     */
    fun describe(station: RadioStation, locale: Locale = Locale.getDefault()): String? {
        // The localized name of the normalized code is preferred. If it is missing or blank, the
        // trimmed raw country name is used, and an empty one counts as absent.
        val country = CountryDisplayNames.normalize(station.countryCode)
            ?.let { CountryDisplayNames.displayName(it, locale) }
            ?.takeIf { it.isNotBlank() }
            ?: station.country?.trim()?.takeIf { it.isNotEmpty() }
        // Only the first category key is labelled. A blank label counts as no category.
        val category = StationBrowseLogic.categoryKeysFor(station)
            .firstOrNull()
            ?.let { StationBrowseLogic.displayCategoryLabel(it, station.category) }
            ?.takeIf { it.isNotBlank() }
        // With neither part present this returns null rather than an empty string.
        return when {
            country != null && category != null -> "$country · $category"
            else -> country ?: category
        }
    }
}
