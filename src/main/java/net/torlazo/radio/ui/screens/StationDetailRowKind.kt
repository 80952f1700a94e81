/*
 * Lists the four kinds of fact a StationDetailRow can carry.
 */
package net.torlazo.radio.ui.screens

enum class StationDetailRowKind { AUDIO, LANGUAGE, GENRE, COUNTRY }
