package net.torlazo.radio.review

/**
 * Signals from the app that bear on review eligibility.
 */
enum class ReviewSignalType {
    PlaybackInstability,
}
