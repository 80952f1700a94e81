/*
 * Three player height modes, one of which PlayerFixedSlots stores as mode.
 */
package net.torlazo.radio.ui

internal enum class PlayerHeightMode {
    Compact,
    Normal,
    Tall
}
