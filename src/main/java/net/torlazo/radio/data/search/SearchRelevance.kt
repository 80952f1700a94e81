/*
 * Weights for station search relevance: whole-name match tiers from 100000 down to 2000, per-token
 * weights from 2 to 6, a 0.4 factor paired with a set of common filler words, and a short-token
 * length limit of 2.
 */
package net.torlazo.radio.data.search

/** Scoring constants for station search relevance. */
object SearchRelevance {
    const val EXACT_NAME = 100_000.0

    const val NORMALIZED_EXACT_NAME = 50_000.0
    const val NAME_PREFIX = 10_000.0
    const val NAME_SUBSTRING = 2_000.0

    const val TOKEN_NAME_EXACT = 6.0
    const val TOKEN_NAME_PREFIX = 5.0
    const val TOKEN_NAME_SUBSTRING = 4.0
    const val TOKEN_COUNTRY = 2.0
    const val TOKEN_LANGUAGE = 2.0
    const val TOKEN_TAG = 3.0

    const val LOW_VALUE_TOKEN_FACTOR = 0.4

    const val SHORT_TOKEN_MAX = 2

    val LOW_VALUE_TOKENS: Set<String> = setOf(
        "radio", "fm", "am", "the", "la", "le", "el", "radyo", "rádio",
    )
}
