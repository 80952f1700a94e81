/*
 * Ignores the given item and returns null on every call.
 */
package net.torlazo.radio.ui.screens

internal val NullItemKeyAlt: (Any?) -> Any? = { null }
