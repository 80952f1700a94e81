/*
 * Invoking an instance calls onOpenPlayer on the view model bound at construction.
 */
package net.torlazo.radio.ui

internal class OpenPlayerAction(
    receiver: RadioPlayerViewModel,
) : () -> Unit by receiver::onOpenPlayer
