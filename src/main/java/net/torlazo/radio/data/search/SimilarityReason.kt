package net.torlazo.radio.data.search

/** Why two stations are considered similar. */
enum class SimilarityReason {
    /**
     * Each value names one attribute that two stations have in common.
     */
    SHARED_GENRE,
    SHARED_LANGUAGE,
    SAME_COUNTRY,
    SAME_CODEC,
    SIMILAR_BITRATE,
}
