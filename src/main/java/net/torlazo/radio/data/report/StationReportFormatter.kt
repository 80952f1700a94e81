/*
 * Turns a station report draft into a plain-text body and subject line. format writes a header
 * with the app version, then the reason label from reasonKey, the station identity, any optional
 * fields that are set, and finally the comment.
 */
package net.torlazo.radio.data.report

/**
 * Formats a [StationReportDraft] as a plain-text report.
 */
object StationReportFormatter {

    /**
     * The when covers every reason without an else, so a new enum value will not compile until it
     * gets a label here.
     */
    fun reasonKey(reason: StationReportReason): String = when (reason) {
        StationReportReason.STREAM_NOT_WORKING -> "Stream does not work"
        StationReportReason.WRONG_STATION -> "Wrong station"
        StationReportReason.WRONG_NAME -> "Wrong station name"
        StationReportReason.WRONG_LOGO -> "Wrong logo"
        StationReportReason.WRONG_COUNTRY_OR_LANGUAGE -> "Wrong country or language"
        StationReportReason.WRONG_METADATA -> "Wrong track information"
        StationReportReason.DUPLICATE_STATION -> "Duplicate station"
        StationReportReason.OTHER -> "Other"
    }

    /**
     * Trailing whitespace is trimmed and one newline added, so the text always ends with exactly
     * one line break.
     */
    fun format(
        draft: StationReportDraft,
        appVersionName: String,
        appVersionCode: Int,
    ): String = buildString(capacity = 512) {
        appendLine("RadioPlayer Station Report")
        appendLine("=========================")
        appendLine("App: $appVersionName ($appVersionCode)")
        appendLine()
        appendLine("Reason: ${reasonKey(draft.reason)}")
        appendLine("Station: ${draft.stationName}")
        appendLine("Station ID: ${draft.stationId}")
        // Null or blank country and language values are left out rather than printed empty.
        draft.countryCode?.takeIf { it.isNotBlank() }?.let { appendLine("Country: $it") }
        draft.language?.takeIf { it.isNotBlank() }?.let { appendLine("Language: $it") }
        draft.healthState?.let { appendLine("Health: $it") }
        draft.technical?.let { tech ->
            val fields = buildList<String> {
                tech.failureCategory?.let { add("failure=$it") }
                tech.httpStatus?.let { add("http=$it") }
                tech.recoveryPhase?.let { add("recovery=$it") }
                tech.endpointIndex?.let { add("endpoint=$it") }
                tech.androidRelease?.let { add("android=$it") }
                tech.formFactor?.let { add("device=$it") }
            }
            // The technical line is dropped when every technical field is null.
            if (fields.isNotEmpty()) {
                appendLine("Technical status: ${fields.joinToString(" ")}")
            }
        }
        draft.comment?.let {
            appendLine()
            appendLine("Comment:")
            appendLine(it)
        }
    }.trimEnd() + "\n"

    fun subject(draft: StationReportDraft): String =
        "RadioPlayer station report: ${draft.stationName}"
}
