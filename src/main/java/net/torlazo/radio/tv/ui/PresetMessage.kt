/*
 * Bundles an Int resId with a list of arguments; equality compares both, the list element by
 * element.
 */
package net.torlazo.radio.tv.ui

internal data class PresetMessage(val resId: Int, val args: List<Any>)
