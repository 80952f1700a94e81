/*
 * Shows a modal bottom sheet where the user edits a wake-alarm configuration and gets the result
 * back through callbacks. The mode, relative-minutes and weekday drafts are seeded from config and
 * reset whenever a config that is not equal to the last one arrives. Nothing is saved until the
 * enable button is pressed. That button copies the drafts into config with enabled = true and
 * passes the copy to onEnable. The permission state decides which message appears and whether
 * enabling is allowed, and the turn-off button appears only when the incoming config is already
 * enabled.
 */
package net.torlazo.radio.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.dp
import java.time.DayOfWeek
import java.time.format.TextStyle
import net.torlazo.radio.R
import net.torlazo.radio.alarm.ExactAlarmPermissionState
import net.torlazo.radio.alarm.WakeAlarmConfig
import net.torlazo.radio.alarm.WakeAlarmMode
import net.torlazo.radio.ui.theme.StationTheme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WakeAlarmSheet(
    theme: StationTheme,
    config: WakeAlarmConfig,
    permission: ExactAlarmPermissionState,
    stationName: String?,
    hasSelectedStation: Boolean,
    onDismiss: () -> Unit,
    onRequestPermission: () -> Unit,
    onEnable: (WakeAlarmConfig) -> Unit,
    onDisable: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open at full height instead of
    // stopping halfway, which matters for the tall weekly layout with the time picker.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keying remember on config means an unequal config replaces the draft. Any unsaved mode
    // choice is then discarded.
    var mode by remember(config) { mutableStateOf(config.mode) }
    // The stored value is clamped to 15..60, so a stored 90 becomes 60 and a stored 5 becomes 15.
    // If the clamped value is not one of RELATIVE_PRESETS_MINUTES, no chip shows as selected, but
    // that value is still what onEnable receives.
    var relativeMinutes by remember(config) { mutableStateOf(config.relativeMinutes.coerceIn(15, 60)) }
    // An empty stored set falls back to the Mon–Fri preset, so the Weekly mode starts with a
    // non-empty selection and the enable button is not blocked by default.
    var weekdays by remember(config) { mutableStateOf(config.weekdays.ifEmpty { WakeAlarmConfig.WEEKDAY_PRESET_MON_FRI }) }
    // This state is not keyed on config, so the picked hour and minute survive a new config within
    // the same composition. Out-of-range stored values are clamped, and the picker always uses the
    // 24-hour format.
    val timeState = rememberTimePickerState(
        initialHour = config.hour.coerceIn(0, 23),
        initialMinute = config.minute.coerceIn(0, 59),
        is24Hour = true,
    )
    // The first locale of the current configuration supplies the short weekday names for the day
    // chips.
    val locale = LocalConfiguration.current.locales[0]

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = theme.panel,
        contentColor = theme.textMain,
        modifier = Modifier.semantics { testTag = "wake_alarm_sheet" },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(R.string.wake_alarm_title),
                style = MaterialTheme.typography.titleLarge,
                color = theme.textMain,
            )
            // A null station name is replaced by a placeholder string inside the same format
            // resource.
            Text(
                text = stringResource(
                    R.string.wake_alarm_station_format,
                    stationName ?: stringResource(R.string.wake_alarm_no_station),
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = theme.textMuted,
            )
            Text(
                text = stringResource(R.string.wake_alarm_single_note),
                style = MaterialTheme.typography.bodySmall,
                color = theme.textMuted,
            )

            // The two chips switch between the modes. Switching keeps the other mode's draft
            // values, so going back restores them.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = mode == WakeAlarmMode.Relative,
                    onClick = { mode = WakeAlarmMode.Relative },
                    label = { Text(stringResource(R.string.wake_alarm_mode_after)) },
                )
                FilterChip(
                    selected = mode == WakeAlarmMode.Weekly,
                    onClick = { mode = WakeAlarmMode.Weekly },
                    label = { Text(stringResource(R.string.wake_alarm_mode_schedule)) },
                )
            }

            // Only the controls for the current mode are composed, yet both drafts stay in state
            // and both are written on enable.
            if (mode == WakeAlarmMode.Relative) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    WakeAlarmConfig.RELATIVE_PRESETS_MINUTES.forEach { minutes ->
                        FilterChip(
                            selected = relativeMinutes == minutes,
                            onClick = { relativeMinutes = minutes },
                            label = { Text(stringResource(R.string.wake_alarm_after_minutes, minutes)) },
                        )
                    }
                }
            } else {
                Text(
                    text = stringResource(R.string.wake_alarm_time_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = theme.accent,
                )
                TimePicker(state = timeState)
                Text(
                    text = stringResource(R.string.wake_alarm_days_label),
                    style = MaterialTheme.typography.labelLarge,
                    color = theme.accent,
                )
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each preset chip is highlighted only when the draft set equals that preset
                    // exactly. Toggling one day off a preset leaves no preset highlighted.
                    FilterChip(
                        selected = weekdays == WakeAlarmConfig.WEEKDAY_PRESET_MON_FRI,
                        onClick = { weekdays = WakeAlarmConfig.WEEKDAY_PRESET_MON_FRI },
                        label = { Text("Mon–Fri") },
                    )
                    FilterChip(
                        selected = weekdays == WakeAlarmConfig.WEEKDAY_PRESET_WEEKEND,
                        onClick = { weekdays = WakeAlarmConfig.WEEKDAY_PRESET_WEEKEND },
                        label = { Text("Weekend") },
                    )
                    FilterChip(
                        selected = weekdays == WakeAlarmConfig.WEEKDAY_PRESET_EVERY_DAY,
                        onClick = { weekdays = WakeAlarmConfig.WEEKDAY_PRESET_EVERY_DAY },
                        label = { Text("Every day") },
                    )
                }
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // DayOfWeek.entries runs from Monday to Sunday. Each chip adds or removes its
                    // day, and removing the last day empties the set, which disables the enable
                    // button in Weekly mode.
                    DayOfWeek.entries.forEach { day ->
                        val selected = day in weekdays
                        FilterChip(
                            selected = selected,
                            onClick = {
                                weekdays = if (selected) weekdays - day else weekdays + day
                            },
                            label = { Text(day.getDisplayName(TextStyle.SHORT, locale)) },
                        )
                    }
                }
            }

            // The when covers all three permission states. Only Denied shows the request button,
            // and Granted and NotRequired share the confirmation text.
            when (permission) {
                ExactAlarmPermissionState.Denied -> {
                    Text(
                        text = stringResource(R.string.wake_alarm_permission_needed),
                        style = MaterialTheme.typography.bodyMedium,
                        color = theme.accent2,
                    )
                    Button(onClick = onRequestPermission) {
                        Text(stringResource(R.string.wake_alarm_permission_action))
                    }
                }
                ExactAlarmPermissionState.Granted,
                ExactAlarmPermissionState.NotRequired,
                -> Text(
                    text = stringResource(R.string.wake_alarm_permission_ok),
                    style = MaterialTheme.typography.bodySmall,
                    color = theme.accent,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Enabling needs a selected station and a permission that is not Denied. In Weekly
                // mode it also needs at least one day. For example, Weekly with every day toggled
                // off gives false, while Relative mode ignores the weekday set entirely.
                val canEnable = hasSelectedStation &&
                    permission != ExactAlarmPermissionState.Denied &&
                    (mode != WakeAlarmMode.Weekly || weekdays.isNotEmpty())
                // Hour, minute and relativeMinutes are always taken from the drafts whatever the
                // mode. Weekdays are replaced only in Weekly mode, so enabling a Relative alarm
                // keeps the stored schedule days unchanged.
                Button(
                    onClick = {
                        onEnable(
                            config.copy(
                                enabled = true,
                                mode = mode,
                                relativeMinutes = relativeMinutes,
                                hour = timeState.hour,
                                minute = timeState.minute,
                                weekdays = if (mode == WakeAlarmMode.Weekly) weekdays else config.weekdays,
                            ),
                        )
                    },
                    enabled = canEnable,
                    modifier = Modifier.semantics { testTag = "wake_alarm_enable" },
                ) { Text(stringResource(R.string.wake_alarm_save_enable)) }
                // The check reads the incoming config rather than any draft, so the turn-off
                // button reflects the saved state, not the edits made in the sheet.
                if (config.enabled) {
                    OutlinedButton(onClick = onDisable) {
                        Text(stringResource(R.string.wake_alarm_turn_off))
                    }
                }
                // Closing only calls onDismiss, so any draft changes are dropped unless enable was
                // pressed first.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.action_close))
                }
            }
            // Extra space below the button row so the buttons do not sit flush against the bottom
            // edge of the scrolled content.
            Spacer(Modifier.height(8.dp))
        }
    }
}
