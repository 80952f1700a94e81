package net.torlazo.radio.tv.ui

/**
 * Private data class, so equality compares both res and text.
 */
private data class AmbientSecondary(val res: Int, val text: String)
