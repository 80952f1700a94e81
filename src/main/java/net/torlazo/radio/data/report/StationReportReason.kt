package net.torlazo.radio.data.report

/**
 * Reason a user gives for reporting a station.
 */
enum class StationReportReason {
    /**
     * Each new value also needs a label in StationReportFormatter.reasonKey.
     */
    STREAM_NOT_WORKING,
    WRONG_STATION,
    WRONG_NAME,
    WRONG_LOGO,
    WRONG_COUNTRY_OR_LANGUAGE,
    WRONG_METADATA,
    DUPLICATE_STATION,
    OTHER,
}
