package net.torlazo.radio.tv.ui

import net.torlazo.radio.data.model.RadioStation

/**
 * Pending preset-replace confirmation.
 *
 *  - [digit]      the preset slot being assigned.
 *  - [oldStation] the station currently holding that digit, or null.
 *  - [newStation] the station being assigned to [digit].
 */
internal data class PendingPresetReplace(
    val digit: Int,
    val oldStation: RadioStation?,
    val newStation: RadioStation,
)
