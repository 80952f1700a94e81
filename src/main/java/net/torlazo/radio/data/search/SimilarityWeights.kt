/*
 * Integer point values for the similar-stations heuristic: trait weights from 2 to 100, plus
 * genre-bonus, minimum-score and result-count limits.
 */
package net.torlazo.radio.data.search

/** Weights for the similar-stations heuristic. */
object SimilarityWeights {
    const val SHARED_GENRE_BASE = 100
    const val ADDITIONAL_GENRE = 25
    const val MAX_ADDITIONAL_GENRE_BONUS = 50
    const val SHARED_LANGUAGE = 35
    const val SAME_COUNTRY = 15
    const val SAME_CODEC = 3
    const val SAME_BITRATE_BUCKET = 2
    const val MIN_SCORE = 50
    const val MAX_SIMILAR_STATIONS = 8
}
