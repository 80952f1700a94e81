/*
 * Invoking an instance calls onOpenPlayer on the bound view model, exactly as OpenPlayerAction
 * does.
 */
package net.torlazo.radio.ui

internal class RailOpenPlayerAction(
    receiver: RadioPlayerViewModel,
) : () -> Unit by receiver::onOpenPlayer
