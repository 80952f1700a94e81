/*
 * Tests the plain-text station report. It has a fixed header with the app version and code, one
 * line for each field that is present, optional lines left out when empty, and the sanitised
 * comment last.
 */
package net.torlazo.radio.data.report

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StationReportFormatterTest {
    @Test
    fun formatsReportWithOptionalLines() {
        // countryCode is blank, so the expected text has no country line.
        val draft = StationReportDraft(
            stationId = "s1",
            stationName = "Harbor Jazz",
            reason = StationReportReason.STREAM_NOT_WORKING,
            comment = StationReportDraft.sanitizeComment("  silent since noon  \n"),
            countryCode = " ",
            language = "sl",
            createdAtMs = 1L,
            technical = StationReportTechnical(failureCategory = "http", httpStatus = 503, endpointIndex = 0),
        )
        // The technical status prints each set field as key=value, separated by spaces.
        val expected = """
            RadioPlayer Station Report
            =========================
            App: 1.0 (1)

            Reason: Stream does not work
            Station: Harbor Jazz
            Station ID: s1
            Language: sl
            Technical status: failure=http http=503 endpoint=0

            Comment:
            silent since noon
        """.trimIndent() + "\n"
        assertEquals(expected, StationReportFormatter.format(draft, "1.0", 1))
        // With no language, an empty technical part and no comment, the report ends right after
        // the Station ID line, with no blank line and no Comment block.
        assertEquals(
            "RadioPlayer Station Report\n=========================\nApp: 1.0 (1)\n\nReason: Other\nStation: Harbor Jazz\nStation ID: s1\n",
            StationReportFormatter.format(draft.copy(reason = StationReportReason.OTHER, language = null, technical = StationReportTechnical(), comment = null), "1.0", 1),
        )
        // A whitespace-only comment sanitises to null. A 1500-character comment comes back exactly
        // MAX_REPORT_COMMENT_CHARS long.
        assertNull(StationReportDraft.sanitizeComment(" \n "))
        assertEquals(StationReportDraft.MAX_REPORT_COMMENT_CHARS, StationReportDraft.sanitizeComment("x".repeat(1500))!!.length)
    }
}
