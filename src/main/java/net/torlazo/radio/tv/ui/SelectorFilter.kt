package net.torlazo.radio.tv.ui

/**
 * Two-state filter choice, private so it is visible only in this file.
 */
private enum class SelectorFilter { ALL, FAVORITES }
