/*
 * Turns remote digit keys into number-preset actions: a quick press plays the stored station, and
 * a press held for 800 ms saves the current station or offers to replace one. The handler has the
 * (KeyEvent) -> Boolean key-callback shape. On key-down it records the digit in the shared press
 * tracker and starts a delayed coroutine kept in longJob. On key-up it cancels that job and asks
 * the tracker whether the press was short. Both paths end in presetShortPress or presetLongPress,
 * which write results into the shared toast, dialog and navigation states.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.torlazo.radio.R
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.tv.TvDestination
import net.torlazo.radio.tv.TvLongPressTracker
import net.torlazo.radio.tv.TvNavState
import net.torlazo.radio.tv.TvNumberPresets
import net.torlazo.radio.ui.RadioPlayerUiState
import net.torlazo.radio.ui.RadioPlayerViewModel

internal class RadioPlayerTvPresetKeyHandler(
    private val presetDigitsEnabled: Boolean,
    private val pressTracker: TvLongPressTracker,
    private val scope: CoroutineScope,
    private val interactionEpoch: MutableIntState,
    private val longJob: MutableState<Job?>,
    private val viewModel: RadioPlayerViewModel,
    private val state: State<RadioPlayerUiState>,
    private val numberPresets: State<Map<Int, String>>,
    private val presetToast: MutableState<PresetMessage>,
    private val stationsById: Map<String, RadioStation>,
    private val replaceDialog: MutableState<PendingPresetReplace?>,
    private val nav: MutableState<TvNavState>,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Every key-down counts as user interaction, preset digit or not.
        if (ev.type == KeyEventType.KeyDown) {
            interactionEpoch.intValue++
        }

        // Keys that are not preset digits return false, so they stay unconsumed and other handlers
        // can still act on them.
        val digit = TvNumberPresets.digitForKeyCode(ev.key.nativeKeyCode) ?: return false
        // With preset digits off, digits also pass through unconsumed; a key-up still reaches the
        // tracker, so a digit held when they went off is not kept as held.
        if (!presetDigitsEnabled) {
            if (ev.type == KeyEventType.KeyUp) pressTracker.onUp(digit)
            return false
        }

        return when (ev.type) {
            KeyEventType.KeyDown -> {
                // If the tracker already holds this digit, the event is a key repeat; a first
                // press, or a press after switching from another digit, counts as a new press.
                val wasUp = (pressTracker.activeDigit != digit)
                pressTracker.onDown(digit)
                // Key repeats for the held digit must not restart the long-press timer.
                if (wasUp) {
                    // Cancels any earlier pending job, for example one started for a different
                    // digit that is still held, so only one long-press timer runs.
                    longJob.value?.cancel()
                    longJob.value = scope.launch {
                        delay(800L)
                        // consumeLong decides whether the long press still applies after the
                        // delay. The job never gets here when a key-up cancels it during the
                        // delay: press 3 and release after 300 ms, and the job dies before 800 ms.
                        if (pressTracker.consumeLong(digit)) {
                            presetLongPress(
                                viewModel = viewModel,
                                state = state,
                                numberPresets = numberPresets,
                                presetToast = presetToast,
                                stationsById = stationsById,
                                replaceDialog = replaceDialog,
                                digit = digit,
                            )
                        }
                        // Clears the slot after the job finishes, whether or not consumeLong
                        // accepted the press.
                        longJob.value = null
                    }
                }
                // Key-down of a digit is always consumed, repeats included.
                true
            }

            KeyEventType.KeyUp -> {
                // Releasing the key ends any pending timer before the tracker is asked about the
                // press.
                longJob.value?.cancel()
                longJob.value = null
                // A non-null result from onUp is handled as a short press of that digit; a null
                // result triggers nothing.
                val shortDigit = pressTracker.onUp(digit)
                if (shortDigit != null) {
                    presetShortPress(
                        stationsById = stationsById,
                        viewModel = viewModel,
                        numberPresets = numberPresets,
                        presetToast = presetToast,
                        nav = nav,
                        digit = shortDigit,
                    )
                }
                // Key-up of a digit is consumed even when no action follows.
                true
            }

            else -> false
        }
    }
}

/**
 * Short press of [digit]: plays the preset's station and opens the player (the ambient screen
 * stays up), or tells that the preset is empty or its station is gone.
 */
internal fun presetShortPress(
    stationsById: Map<String, RadioStation>,
    viewModel: RadioPlayerViewModel,
    numberPresets: State<Map<Int, String>>,
    presetToast: MutableState<PresetMessage>,
    nav: MutableState<TvNavState>,
    digit: Int,
) {
    // The preset is resolved against the known station ids, so a preset whose id is missing from
    // stationsById comes back as Unavailable rather than Play.
    when (val press = TvNumberPresets.resolveShortPress(digit, numberPresets.value, stationsById.keys)) {
        is TvNumberPresets.ShortPress.Play -> {
            viewModel.onStationClick(press.stationId)
            presetToast.value = PresetMessage(
                R.string.tv_preset_now_playing,
                listOf(digit, stationsById[press.stationId]?.name.orEmpty()),
            )
            // While the ambient visualizer is shown, the navigation stack is left as is; otherwise
            // the player is pushed on top.
            if (nav.value.current != TvDestination.AmbientVisualizer) {
                nav.value = nav.value.push(TvDestination.Player)
            }
        }
        is TvNumberPresets.ShortPress.Unavailable ->
            presetToast.value = PresetMessage(R.string.tv_preset_unavailable_at, listOf(digit))
        is TvNumberPresets.ShortPress.Empty ->
            presetToast.value = PresetMessage(R.string.tv_preset_empty, listOf(digit))
    }
}

/**
 * Long press of [digit]: saves the current station to an empty preset, says so when it is already
 * there, and asks before replacing another station ([replaceDialog]).
 */
internal fun presetLongPress(
    viewModel: RadioPlayerViewModel,
    state: State<RadioPlayerUiState>,
    numberPresets: State<Map<Int, String>>,
    presetToast: MutableState<PresetMessage>,
    stationsById: Map<String, RadioStation>,
    replaceDialog: MutableState<PendingPresetReplace?>,
    digit: Int,
) {
    val current = state.value.selectedStation
    // A null current id lets resolveLongPress report NoCurrentStation.
    when (val press = TvNumberPresets.resolveLongPress(digit, current?.id, numberPresets.value)) {
        TvNumberPresets.LongPress.NoCurrentStation ->
            presetToast.value = PresetMessage(R.string.tv_preset_no_current, listOf(digit))
        is TvNumberPresets.LongPress.Save -> {
            viewModel.onSaveNumberPreset(press.digit, press.stationId)
            presetToast.value = PresetMessage(R.string.tv_preset_saved, listOf(digit, current?.name.orEmpty()))
        }
        is TvNumberPresets.LongPress.AlreadySaved ->
            presetToast.value = PresetMessage(R.string.tv_preset_already, listOf(digit))
        is TvNumberPresets.LongPress.ConfirmReplace -> {
            // Prefers the known station for the new id and falls back to the selected one; when
            // both are null, no dialog is shown.
            val newStation = stationsById[press.newStationId] ?: current ?: return
            // The old station is null when its id is no longer in stationsById.
            replaceDialog.value = PendingPresetReplace(press.digit, stationsById[press.oldStationId], newStation)
        }
    }
}
