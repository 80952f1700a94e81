package net.torlazo.radio.data.model

/**
 * Fields from videoStreamUrl onward have defaults, so a station can be built without them.
 */
data class RadioStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val logoUrl: String?,
    val homepageUrl: String?,
    val country: String?,
    val countryCode: String?,
    val language: String?,
    val tags: List<String>,
    val codec: String?,
    val bitrateKbps: Int?,
    val isCurated: Boolean,
    /** Optional video stream URL of the station. */
    val videoStreamUrl: String? = null,
    /** Optional poster image URL. */
    val posterUrl: String? = null,
    /** Optional station-specific theme overrides. */
    val theme: StationThemeHint? = null,
    /** Optional station category. */
    val category: String? = null,
    /** Optional backup stream URLs of the station. */
    val alternateStreamUrls: List<String> = emptyList(),
) {
    /**
     * First is the logo, second the poster; either or both may be null.
     */
    fun rawArtworkCandidates(): Pair<String?, String?> = logoUrl to posterUrl
}
