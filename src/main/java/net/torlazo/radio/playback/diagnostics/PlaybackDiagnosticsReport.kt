/*
 * Builds a plain-text playback diagnostics report from a Context snapshot and a list of recorded
 * events. format writes a header from the Context, then the recovery summary from
 * recentRecoveryLine if there is one, then up to maxEvents of the newest events, one per line.
 * Each event line holds a UTC time and the padded type name, followed by only the fields that are
 * non-null.
 */
package net.torlazo.radio.playback.diagnostics

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory

/**
 * Formats diagnostics into a text report.
 */
object PlaybackDiagnosticsReport {

    data class Context(
        val appVersionName: String,
        val appVersionCode: Int,
        val androidRelease: String,
        val deviceManufacturer: String,
        val deviceModel: String,
        val formFactor: String,
        val currentStationName: String?,
        val playbackStatus: String,
        val recoveryPhase: String,
    )

    /**
     * UTC matches the "(UTC)" label in the event heading, and Locale.ROOT keeps the output the
     * same whatever the device locale.
     */
    private val TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS", Locale.ROOT)
        .withZone(ZoneOffset.UTC)

    fun format(
        ctx: Context,
        events: List<PlaybackDiagnosticEvent>,
        maxEvents: Int = 20,
    ): String = buildString {
        appendLine("RadioPlayer Playback Diagnostics")
        appendLine("===============================")
        appendLine("App: ${ctx.appVersionName} (${ctx.appVersionCode})")
        appendLine("Android: ${ctx.androidRelease}")
        appendLine("Device: ${ctx.deviceManufacturer} ${ctx.deviceModel} (${ctx.formFactor})")
        appendLine("Current station: ${ctx.currentStationName ?: "-"}")
        appendLine("Playback: ${ctx.playbackStatus}")
        appendLine("Recovery: ${ctx.recoveryPhase}")
        /**
         * The summary and its blank line appear only when some event ended a recovery.
         */
        recentRecoveryLine(events)?.let { line -> appendLine(); appendLine(line) }
        appendLine()
        /**
         * If maxEvents exceeds the list size, all events are shown, and the heading reports the
         * real count.
         */
        val tail = events.takeLast(maxEvents)
        appendLine("Last ${tail.size} events (UTC):")
        if (tail.isEmpty()) {
            appendLine("  (none)")
        } else {
            tail.forEach { event -> appendLine("  ${line(event)}") }
        }
    }

    fun recentRecoveryLine(events: List<PlaybackDiagnosticEvent>): String? {
        // Only the latest RECOVERY_SUCCEEDED or TERMINAL_ERROR decides the summary, and earlier
        // outcomes are ignored.
        val last = events.lastOrNull {
            it.type == PlaybackDiagnosticEventType.RECOVERY_SUCCEEDED ||
                it.type == PlaybackDiagnosticEventType.TERMINAL_ERROR
        } ?: return null
        return when (last.type) {
            PlaybackDiagnosticEventType.RECOVERY_SUCCEEDED -> {
                val seq = last.recoverySequenceId
                // Counts RETRY_STARTED and ENDPOINT_SWITCHED events that share the success event's
                // sequence id; for example, two retries and one switch give "recovered after 3
                // attempts".
                val attempts = if (seq != null) {
                    events.count {
                        it.recoverySequenceId == seq &&
                            (it.type == PlaybackDiagnosticEventType.RETRY_STARTED ||
                                it.type == PlaybackDiagnosticEventType.ENDPOINT_SWITCHED)
                    }
                } else {
                    0
                }
                // The singular is used only for exactly one attempt, so zero reads "0 attempts".
                val s = if (attempts == 1) "" else "s"
                val dur = last.durationMs?.let { " in ${seconds(it)}" } ?: ""
                "Recent recovery: recovered after $attempts attempt$s$dur"
            }
            else -> {
                // This branch handles TERMINAL_ERROR, the only other type the filter admits.
                val cat = last.failureCategory?.let { " ($it)" } ?: ""
                val dur = last.durationMs?.let { " after ${seconds(it)}" } ?: ""
                "Recent recovery: terminal$cat$dur"
            }
        }
    }

    private fun line(e: PlaybackDiagnosticEvent): String = buildString {
        append(TIME.format(Instant.ofEpochMilli(e.timestampMs)))
        // padEnd(20) aligns the fields that follow; a longer name just pushes them right.
        append("  ").append(e.type.name.padEnd(20))
        e.recoverySequenceId?.let { append(" seq=#").append(it) }
        e.stationId?.let { append(" station=").append(it) }
        e.playbackGeneration?.let { append(" gen=").append(it) }
        e.fromEndpointIndex?.let { append(" from=").append(it) }
        e.endpointIndex?.let { append(" endpoint=").append(it) }
        e.recoveryAttempt?.let { append(" attempt=").append(it) }
        e.failureCategory?.let { append(" category=").append(it) }
        e.httpStatus?.let { append(" http=").append(it) }
        e.detailCode?.let { append(" code=").append(it) }
        e.playerState?.let { append(" state=").append(it) }
        e.playWhenReady?.let { append(" pwr=").append(it) }
        // The bare flag is printed only when the value is true, and false or null prints nothing.
        if (e.deviceOffline == true) append(" offline")
        e.durationMs?.let { append(" dur=").append(seconds(it)) }
    }

    /**
     * For example, 850 gives "850ms" and 1234 gives "1.2s"; Locale.ROOT forces a dot as the
     * decimal separator.
     */
    private fun seconds(ms: Long): String =
        if (ms < 1000) "${ms}ms" else String.format(Locale.ROOT, "%.1fs", ms / 1000.0)
}
