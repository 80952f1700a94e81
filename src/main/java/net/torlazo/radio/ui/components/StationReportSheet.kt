/*
 * Shows a modal bottom sheet for reporting a problem with a station. The user picks one reason,
 * types an optional comment and, for stream failures, may attach technical context. Each
 * recomposition rebuilds a StationReportDraft from that state and turns it into text through
 * StationReportFormatter. The copy button puts the text on the clipboard and the share button
 * hands it to the system chooser with ACTION_SEND. The choices live only in remembered state, so
 * they reset once the sheet leaves composition.
 */
package net.torlazo.radio.ui.components

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import net.torlazo.radio.R
import net.torlazo.radio.data.health.StationHealthState
import net.torlazo.radio.data.report.StationReportDraft
import net.torlazo.radio.data.report.StationReportFormatter
import net.torlazo.radio.data.report.StationReportReason
import net.torlazo.radio.data.report.StationReportRequest
import net.torlazo.radio.data.report.StationReportTechnical
import net.torlazo.radio.ui.theme.StationTheme

/**
 * "Report a station" sheet.
 *
 * The report is not sent automatically: the user can copy it or share it
 * as plain text via the system share sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationReportSheet(
    theme: StationTheme,
    request: StationReportRequest,
    healthState: StationHealthState?,
    technicalContext: StationReportTechnical?,
    appVersionName: String,
    appVersionCode: Int,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded set to true, the sheet opens fully expanded and does not stop at
    // a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The sheet starts on STREAM_NOT_WORKING, so the technical checkbox is visible at once when
    // technicalContext is non-null, but attaching that data stays opt-in because includeTechnical
    // starts false.
    var reason by remember { mutableStateOf(StationReportReason.STREAM_NOT_WORKING) }
    var comment by remember { mutableStateOf("") }
    var includeTechnical by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Both strings are resolved here because stringResource is composable and cannot be called
    // inside the onClick lambdas below.
    val copiedToast = stringResource(R.string.report_copied)
    val shareTitle = stringResource(R.string.report_share)

    // Technical data reaches the draft only while the box is ticked and the reason is
    // STREAM_NOT_WORKING. For example, if the user ticks the box and then picks WRONG_LOGO, the
    // checkbox is hidden but includeTechnical stays true, so technical is null. Switching back to
    // STREAM_NOT_WORKING brings it back. The timestamp comes from the latest recomposition, not
    // from the moment of copying or sharing.
    val draft = StationReportDraft(
        stationId = request.stationId,
        stationName = request.stationName,
        reason = reason,
        comment = StationReportDraft.sanitizeComment(comment),
        countryCode = request.countryCode,
        language = request.language,
        healthState = healthState,
        createdAtMs = System.currentTimeMillis(),
        technical = technicalContext.takeIf { includeTechnical && reason == StationReportReason.STREAM_NOT_WORKING },
    )
    // The report is reformatted on every recomposition, including each keystroke in the comment
    // field, so both buttons always use text that matches the visible choices.
    val reportText = StationReportFormatter.format(draft, appVersionName, appVersionCode)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.semantics { testTag = "station_report_sheet" },
    ) {
        // Vertical scrolling lets all the reason rows, the text field and the buttons fit on short
        // screens.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 28.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stringResource(R.string.report_station), color = theme.textMain, style = MaterialTheme.typography.titleLarge)
            Text(request.stationName, color = theme.textMuted, style = MaterialTheme.typography.bodyMedium)

            Spacer(Modifier.height(8.dp))
            Text(stringResource(R.string.report_choose_problem), color = theme.textMuted, style = MaterialTheme.typography.labelLarge)
            // Each enum entry gets one row, in declaration order. The whole row and its radio
            // button both set reason, and the test tag is built from the entry's name.
            StationReportReason.entries.forEach { r ->
                Row(
                    Modifier.fillMaxWidth()
                        .selectable(selected = reason == r, onClick = { reason = r })
                        .padding(vertical = 4.dp)
                        .semantics { testTag = "report_reason_${r.name}" },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = reason == r, onClick = { reason = r })
                    Spacer(Modifier.height(0.dp))
                    Text(
                        reasonLabel(r),
                        modifier = Modifier.padding(start = 4.dp),
                        color = theme.textMain,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // The counter shows the raw length of the typed text, before sanitizeComment is
            // applied to the draft.
            OutlinedTextField(
                value = comment,
                onValueChange = { if (it.length <= 1000) comment = it },
                modifier = Modifier.fillMaxWidth().semantics { testTag = "report_comment" },
                label = { Text(stringResource(R.string.report_additional_info)) },
                supportingText = { Text("${comment.length} / 1000") },
                maxLines = 5,
                minLines = 2,
            )

            // This uses the same reason test as the draft's technical field, so the option is
            // shown only when it can affect the report.
            if (reason == StationReportReason.STREAM_NOT_WORKING && technicalContext != null) {
                Row(
                    Modifier.fillMaxWidth()
                        .selectable(selected = includeTechnical, onClick = { includeTechnical = !includeTechnical })
                        .semantics { testTag = "report_include_technical" },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row's selectable flips the flag, while the checkbox sets it straight
                    // from its new checked value; both stay in step because they share one state.
                    Checkbox(checked = includeTechnical, onCheckedChange = { includeTechnical = it })
                    Text(
                        stringResource(R.string.report_include_technical),
                        modifier = Modifier.padding(start = 4.dp),
                        color = theme.textMain,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.report_no_backend_note),
                color = theme.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(reportText))
                        Toast.makeText(context, copiedToast, Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.semantics { testTag = "report_copy" },
                ) { Text(stringResource(R.string.report_copy)) }
                OutlinedButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The subject is built from the same draft as the body text, so a mail
                            // app gets a matching subject line.
                            putExtra(Intent.EXTRA_SUBJECT, StationReportFormatter.subject(draft))
                            putExtra(Intent.EXTRA_TEXT, reportText)
                        }
                        runCatching { context.startActivity(Intent.createChooser(send, shareTitle)) }
                    },
                    modifier = Modifier.semantics { testTag = "report_share" },
                ) { Text(stringResource(R.string.report_share)) }
                // Close only calls onDismiss; the caller must remove the sheet from composition
                // for it to disappear.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_close)) }
            }
        }
    }
}

/**
 * The when covers every StationReportReason with no else branch, so adding an enum entry fails to
 * compile until it is given a label here.
 */
@Composable
private fun reasonLabel(reason: StationReportReason): String = when (reason) {
    StationReportReason.STREAM_NOT_WORKING -> stringResource(R.string.report_reason_stream_not_working)
    StationReportReason.WRONG_STATION -> stringResource(R.string.report_reason_wrong_station)
    StationReportReason.WRONG_NAME -> stringResource(R.string.report_reason_wrong_name)
    StationReportReason.WRONG_LOGO -> stringResource(R.string.report_reason_wrong_logo)
    StationReportReason.WRONG_COUNTRY_OR_LANGUAGE -> stringResource(R.string.report_reason_wrong_country_language)
    StationReportReason.WRONG_METADATA -> stringResource(R.string.report_reason_wrong_metadata)
    StationReportReason.DUPLICATE_STATION -> stringResource(R.string.report_reason_duplicate)
    StationReportReason.OTHER -> stringResource(R.string.report_reason_other)
}
