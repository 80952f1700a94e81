package net.torlazo.radio.data.report

/**
 * Station details for a station report.
 */
data class StationReportRequest(
    val stationId: String,
    val stationName: String,
    val countryCode: String? = null,
    val language: String? = null,
)
