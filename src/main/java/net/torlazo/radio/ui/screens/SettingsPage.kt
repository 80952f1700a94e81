/*
 * Lists the six settings destinations, with Root declared first.
 */
package net.torlazo.radio.ui.screens

internal enum class SettingsPage { Root, About, Privacy, Help, Diagnostics, StationCountries }
