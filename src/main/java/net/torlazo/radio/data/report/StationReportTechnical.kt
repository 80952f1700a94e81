package net.torlazo.radio.data.report

/**
 * Coarse playback details attached to a station report.
 */
data class StationReportTechnical(
    val failureCategory: String? = null,
    val httpStatus: Int? = null,
    val recoveryPhase: String? = null,
    val endpointIndex: Int? = null,
    val androidRelease: String? = null,
    val formFactor: String? = null,
)
