package net.torlazo.radio.tv.home

/**
 * Identity strings for channel and program rows. Every program key is a
 * pure function of the station id with a flat, fixed `radioplayer:` prefix.
 */
object TvHomeIdentity {

    /** The flat namespace for every program internal-provider-id. */
    private const val PROGRAM_PREFIX: String = "radioplayer:station:"

    /** The "Your Radio" channel's internal-provider-id. */
    const val CHANNEL_YOUR_RADIO: String = "radioplayer:channel:your_radio:v1"

    /** The "Your Radio" channel's short id. */
    const val CHANNEL_YOUR_RADIO_SHORT: String = "your_radio"

    // ── program ids ─────────────────────────────────────────────────────────

    /** The program internal-provider-id: `radioplayer:station:<stationId>`. */
    fun programKey(stationId: String): String = "$PROGRAM_PREFIX$stationId"

    /**
     * Inverse of [programKey]: recover the station id from a program
     * internal-provider-id, or null if the key is not one of ours or is empty
     * after the prefix.
     */
    fun stationIdFromProgramKey(key: String?): String? =
        key?.takeIf { it.startsWith(PROGRAM_PREFIX) }
            ?.removePrefix(PROGRAM_PREFIX)
            ?.takeIf { it.isNotEmpty() }

    // ── suppression keys ────────────────────────────────────────────────────

    /** A `channelShort:stationId` token. */
    fun suppressionKey(stationId: String, channelShort: String = CHANNEL_YOUR_RADIO_SHORT): String =
        "$channelShort:$stationId"

    /**
     * Inverse of [suppressionKey]: the station id after the `channelShort:`
     * prefix, or null if the key lacks the prefix or is empty after it.
     */
    fun stationIdFromSuppressionKey(key: String?, channelShort: String = CHANNEL_YOUR_RADIO_SHORT): String? {
        val prefix = "$channelShort:"
        return key?.takeIf { it.startsWith(prefix) }
            ?.removePrefix(prefix)
            ?.takeIf { it.isNotEmpty() }
    }
}
