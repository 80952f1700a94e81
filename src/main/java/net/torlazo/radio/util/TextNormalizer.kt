package net.torlazo.radio.util

import java.text.Normalizer
import java.util.Locale

/**
 * Folds text for matching: strips diacritics and lowercases, so that "Rádio" matches "radio".
 */
object TextNormalizer {
    private val COMBINING_MARKS = Regex("\\p{Mn}+")

    fun fold(s: String): String {
        if (s.isEmpty()) return ""
        val decomposed = Normalizer.normalize(s, Normalizer.Form.NFD)
        return COMBINING_MARKS.replace(decomposed, "").lowercase(Locale.ROOT)
    }

    fun containsFolded(haystack: String, needle: String): Boolean = fold(haystack).contains(fold(needle))
}
