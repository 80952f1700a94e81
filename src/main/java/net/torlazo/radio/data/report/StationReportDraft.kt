package net.torlazo.radio.data.report

import net.torlazo.radio.data.health.StationHealthState

/**
 * Structured station report: the station, the reason, an optional free-text
 * comment, station metadata and optional technical details.
 */
data class StationReportDraft(
    val stationId: String,
    val stationName: String,
    val reason: StationReportReason,
    val comment: String? = null,
    val countryCode: String? = null,
    val language: String? = null,
    val healthState: StationHealthState? = null,
    val createdAtMs: Long,
    val technical: StationReportTechnical? = null,
) {
    companion object {
        const val MAX_REPORT_COMMENT_CHARS = 1000

        /**
         * Trim and cap free-text comments to [MAX_REPORT_COMMENT_CHARS].
         * Returns null when the trimmed comment is empty.
         */
        fun sanitizeComment(raw: String?): String? {
            // A null comment returns null right away. Whitespace-only text trims to empty and also
            // yields null.
            val trimmed = raw?.trim() ?: return null
            if (trimmed.isEmpty()) return null
            // take counts UTF-16 chars, so a 1500-char comment keeps its first 1000, and a
            // surrogate pair at the cut may be split.
            return trimmed.take(MAX_REPORT_COMMENT_CHARS)
        }
    }
}
