/*
 * Builds the immutable view state for a station detail screen from a station, the current playback
 * state and a favorite flag. The companion's `from` is the only builder. A null station gives an
 * unavailable placeholder with every flag false and no rows. Otherwise every playback flag is true
 * only when this station is the one in playback. The audio, language, genre and country rows come
 * out in that fixed order, and any row with nothing to show is left out.
 */
package net.torlazo.radio.ui.screens

import java.util.Locale

import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.data.search.BitrateBucket
import net.torlazo.radio.data.search.CodecClass
import net.torlazo.radio.playback.PlaybackPhase
import net.torlazo.radio.playback.PlaybackUiState
import net.torlazo.radio.ui.SafeExternalUrl

data class StationDetailModel(
    val available: Boolean,
    val stationName: String,
    val curated: Boolean,
    val isCurrent: Boolean,
    val isPlaying: Boolean,
    val isFavorite: Boolean,
    val isConnecting: Boolean,
    val isReconnecting: Boolean,
    val isTerminalError: Boolean,
    val showNowPlaying: Boolean,
    val nowPlayingArtist: String?,
    val nowPlayingTitle: String?,
    val nowPlayingDisplayText: String?,
    val website: String?,
    val rows: List<StationDetailRow>,
) {
    companion object {
        /**
         * Upper bound on how many genre labels are joined into the single genre row.
         */
        const val MAX_GENRES = 4

        fun from(
            station: RadioStation?,
            playback: PlaybackUiState,
            isFavorite: Boolean,
            locale: Locale = Locale.getDefault(),
        ): StationDetailModel {
            // A missing station still yields a model, so callers can render an empty or
            // unavailable state without null checks.
            if (station == null) {
                return StationDetailModel(
                    available = false,
                    stationName = "",
                    curated = false,
                    isCurrent = false,
                    isPlaying = false,
                    isFavorite = false,
                    isConnecting = false,
                    isReconnecting = false,
                    isTerminalError = false,
                    showNowPlaying = false,
                    nowPlayingArtist = null,
                    nowPlayingTitle = null,
                    nowPlayingDisplayText = null,
                    website = null,
                    rows = emptyList(),
                )
            }

            // Both ids must match and playback's id must be non-blank, so two blank ids never
            // count as the current station.
            val isCurrent = playback.stationId?.isNotBlank() == true &&
                playback.stationId == station.id
            // Now-playing artist, title and text are kept below only when this is true and are set
            // to null otherwise.
            val showNowPlaying = isCurrent && playback.nowPlayingIsTrack

            // A bitrate is kept only when `BitrateBucket.of` gives a bucket for it. A known codec
            // plus 128 kbps gives "<label> · 128 kbps". An unknown codec falls back to "128 kbps",
            // and with neither the audio row is dropped.
            val audio = CodecClass.of(station.codec)?.label
                ?.let { codec ->
                    val bitrate = station.bitrateKbps
                        ?.takeIf { BitrateBucket.of(it) != null }
                    if (bitrate != null) "$codec · $bitrate kbps" else codec
                }
                ?: station.bitrateKbps
                    ?.takeIf { BitrateBucket.of(it) != null }
                    ?.let { "$it kbps" }

            // Each language part is mapped to its canonical key and then its display label. The
            // result is deduped so aliases that share a label appear once, and a blank result
            // becomes null.
            val language = station.language
                ?.let(StationBrowseLogic::splitLanguageParts)
                ?.map { StationBrowseLogic.languageDisplayLabel(StationBrowseLogic.canonicalLanguageKey(it)) }
                ?.distinct()
                ?.joinToString(", ")
                ?.takeIf { it.isNotBlank() }

            // Sorting comes before `take`, so of six distinct labels the first four alphabetically
            // are kept.
            val genres = StationBrowseLogic.categoryKeysFor(station)
                .map(StationBrowseLogic::displayCategoryLabel)
                .distinct()
                .sorted()
                .take(MAX_GENRES)

            // The localized name from the normalized code is preferred. When there is no code or
            // it does not normalize, the trimmed free-text country is used, and empty text becomes
            // null.
            val country = station.countryCode
                ?.let(CountryDisplayNames::normalize)
                ?.let { CountryDisplayNames.displayName(it, locale) }
                ?: station.country?.trim()?.takeIf { it.isNotEmpty() }

            val rows = buildList {
                audio?.let { add(StationDetailRow(StationDetailRowKind.AUDIO, it)) }
                language?.let { add(StationDetailRow(StationDetailRowKind.LANGUAGE, it)) }
                if (genres.isNotEmpty()) {
                    add(StationDetailRow(StationDetailRowKind.GENRE, genres.joinToString(", ")))
                }
                country?.let { add(StationDetailRow(StationDetailRowKind.COUNTRY, it)) }
            }

            // `isConnecting` is false while reconnecting, so at most one of the two connection
            // flags is ever true.
            return StationDetailModel(
                available = true,
                stationName = station.name,
                curated = station.isCurated,
                isCurrent = isCurrent,
                isPlaying = isCurrent && playback.isPlaying,
                isFavorite = isFavorite,
                isConnecting = isCurrent && playback.phase == PlaybackPhase.Connecting && !playback.isReconnecting,
                isReconnecting = isCurrent && playback.isReconnecting,
                isTerminalError = isCurrent && playback.phase == PlaybackPhase.TerminalError,
                showNowPlaying = showNowPlaying,
                nowPlayingArtist = playback.nowPlayingTrackArtist.takeIf { showNowPlaying },
                nowPlayingTitle = playback.nowPlayingTrackTitle.takeIf { showNowPlaying },
                nowPlayingDisplayText = playback.nowPlayingDisplayText.takeIf { showNowPlaying },
                website = SafeExternalUrl.forExternalView(station.homepageUrl),
                rows = rows,
            )
        }
    }
}
