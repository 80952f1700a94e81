package net.torlazo.radio.tv

/**
 * Pure, Android-free logic for numeric station presets.
 *
 * This object owns every rule the number-row uses:
 *  * only the ten digits `0`–`9` are allowed ([isValidDigit]),
 *  * an Android key code maps to a digit ([digitForKeyCode]),
 *  * presets are stored as a `digit → stationId` map and normalized ([withSaved], [orderedPresets]),
 *  * a short/long digit press is resolved against the current state and the set of known
 *    station ids ([resolveShortPress], [resolveLongPress]),
 *  * presets are ordered by [ORDER]: `1`–`9` first, then `0`.
 */
object TvNumberPresets {

    /** The ten digit presets that exist — `0` through `9`. */
    const val COUNT = 10

    /** A long-press lasting at least this long is treated as "assign/replace the preset". */
    const val LONG_PRESS_MS = 800L

    const val QUICK_MAX = 12

    /**
     * Display order of the presets. `1`–`9` track keys 1–9; `0` is last, mirroring how it
     * sits at the foot of a TV remote's digit pad.
     */
    val ORDER: List<Int> = listOf(1, 2, 3, 4, 5, 6, 7, 8, 9, 0)

    /** Whether [digit] belongs to the supported `0`–`9` preset range. */
    fun isValidDigit(digit: Int): Boolean = digit in 0..9

    /**
     * Maps an Android digit [keyCode] to its preset digit, or `null` if it isn't a digit key.
     * Covers both the top number row (`KEYCODE_0`–`KEYCODE_9`) and the numpad variants.
     */
    fun digitForKeyCode(keyCode: Int): Int? = when (keyCode) {
        in KEYCODE_0..KEYCODE_9 -> keyCode - KEYCODE_0
        in KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_9 -> keyCode - KEYCODE_NUMPAD_0
        else -> null
    }

    /**
     * Returns [current] with [digit] → [stationId] added (or replaced). An invalid [digit] or a
     * blank [stationId] leaves the map untouched rather than corrupting it.
     */
    fun withSaved(
        current: Map<Int, String>,
        digit: Int,
        stationId: String,
    ): Map<Int, String> {
        // Trimming first rejects whitespace-only ids and means the stored value never carries
        // padding.
        val id = stationId.trim()
        if (!isValidDigit(digit) || id.isEmpty()) return current
        // The copy leaves the caller's map unchanged. Replacing a key keeps its old insertion
        // position, which is harmless because orderedPresets sorts by ORDER.
        return LinkedHashMap(current).apply { put(digit, id) }
    }

    /** Returns [current] with [digit]'s preset cleared. A no-op for invalid/absent digits. */
    fun withRemoved(current: Map<Int, String>, digit: Int): Map<Int, String> {
        // When there is nothing to remove, the same instance comes back and no copy is made.
        if (!isValidDigit(digit) || !current.containsKey(digit)) return current
        return LinkedHashMap(current).apply { remove(digit) }
    }

    /**
     * Normalizes raw preset storage into ordered entries: only digits from [ORDER] with a
     * non-blank id, trimmed, and sorted by [ORDER] (`1`–`9`, then `0`).
     */
    fun orderedPresets(presets: Map<Int, String>): List<TvNumberPreset> =
        ORDER.mapNotNull { digit ->
            presets[digit]?.trim()?.takeIf { it.isNotEmpty() }?.let { TvNumberPreset(digit, it) }
        }

    /**
     * Resolves a short press of [digit] into either an immediate [ShortPress.Play] or an explicit
     * outcome ([ShortPress.Unavailable] when the saved station id isn't among [knownIds],
     * [ShortPress.Empty] when no preset is saved).
     */
    fun resolveShortPress(
        digit: Int,
        presets: Map<Int, String>,
        knownIds: Set<String>,
    ): ShortPress {
        // A whitespace-only stored id counts as Empty, not Unavailable.
        val stationId = presets[digit]?.trim()?.takeIf { it.isNotEmpty() }
            ?: return ShortPress.Empty(digit)
        // The trimmed id is the one matched, so a stored " x " plays when "x" is known.
        return if (stationId in knownIds) {
            ShortPress.Play(stationId)
        } else {
            ShortPress.Unavailable(digit)
        }
    }

    /**
     * Resolves a long press of [digit] against whatever is currently playing ([currentStationId]).
     * Never mutates anything — it only tells the caller what to confirm or apply.
     */
    fun resolveLongPress(
        digit: Int,
        currentStationId: String?,
        presets: Map<Int, String>,
    ): LongPress {
        // Checked before the slot, so a missing or whitespace-only current station returns
        // NoCurrentStation even when the slot is empty.
        val current = currentStationId?.trim()?.takeIf { it.isNotEmpty() }
            ?: return LongPress.NoCurrentStation
        val existing = presets[digit]?.trim()?.takeIf { it.isNotEmpty() }
        // Both sides are trimmed, so a stored " abc " counts as already holding "abc" and yields
        // AlreadySaved rather than a replace prompt.
        return when (existing) {
            null -> LongPress.Save(digit, current)
            current -> LongPress.AlreadySaved(digit)
            else -> LongPress.ConfirmReplace(digit, existing, current)
        }
    }

    /** Outcome of a short digit press. */
    sealed interface ShortPress {
        /** Start playing [stationId] immediately. */
        data class Play(val stationId: String) : ShortPress

        /** [digit] has a preset, but its station isn't among the known ids. */
        data class Unavailable(val digit: Int) : ShortPress

        /** [digit] has no preset saved yet. */
        data class Empty(val digit: Int) : ShortPress
    }

    /** Outcome of a long digit press. */
    sealed interface LongPress {
        /** Nothing is playing — there is nothing to save. */
        data object NoCurrentStation : LongPress

        /** Slot is empty; assigning is a direct, non-destructive save. */
        data class Save(val digit: Int, val stationId: String) : LongPress

        /** Slot already holds the current station — nothing to change. */
        data class AlreadySaved(val digit: Int) : LongPress

        /** Slot holds a *different* station; replacing it requires explicit confirmation. */
        data class ConfirmReplace(
            val digit: Int,
            val oldStationId: String,
            val newStationId: String,
        ) : LongPress
    }

    // --- Android keycode ids, expressed as plain Ints. ---
    private const val KEYCODE_0 = 7
    /**
     * Android digit key codes are contiguous, so subtracting the first one gives the digit:
     * KEYCODE_5 is 12, and 12 - 7 = 5.
     */
    private const val KEYCODE_9 = 16
    private const val KEYCODE_NUMPAD_0 = 144
    /**
     * Numpad digits form their own contiguous block: 150 - 144 = 6.
     */
    private const val KEYCODE_NUMPAD_9 = 153
}
