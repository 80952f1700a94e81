/*
 * Builds a media-session favorite toggle: one custom command keyed by a fixed action string, and
 * an overflow-menu heart button that sends that command.
 */
package net.torlazo.radio.auto

import android.os.Bundle
import androidx.media3.session.CommandButton
import androidx.media3.session.SessionCommand

internal object AutoFavoriteAction {
    const val ACTION_TOGGLE_FAVORITE = "net.torlazo.radio.auto.action.TOGGLE_FAVORITE"

    fun sessionCommand(): SessionCommand =
        SessionCommand(ACTION_TOGGLE_FAVORITE, Bundle.EMPTY)

    /**
     * The icon and label follow the current state: a favorite gets a filled heart with
     * removeLabel, and anything else gets an unfilled heart with addLabel.
     */
    fun button(isFavorite: Boolean, addLabel: CharSequence, removeLabel: CharSequence, enabled: Boolean): CommandButton =
        CommandButton.Builder(
            if (isFavorite) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED
        )
            .setSessionCommand(sessionCommand())
            .setDisplayName(if (isFavorite) removeLabel else addLabel)
            .setEnabled(enabled)
            .setSlots(CommandButton.SLOT_OVERFLOW)
            .build()
}
