package net.torlazo.radio.tv.ui

/**
 * Data class, so equality compares both res and text.
 */
internal data class AmbientSecondary(val res: Int, val text: String)
