/*
 * Folds raw text through TextNormalizer.fold, turns punctuation, smart quotes, dashes and
 * whitespace into spaces, then collapses runs and trims; tokenize splits that result on single
 * spaces. Dots survive only between two digits.
 */
package net.torlazo.radio.data.search

import net.torlazo.radio.util.TextNormalizer

/**
 * Shared name normalizer: folds text, turns separators and whitespace into single spaces,
 * and splits the result into tokens.
 */
object SearchNormalizer {
    private val SEPARATORS: Set<Char> = buildSet {
        "-_/\\'`\"|+*&@#~=<>:;,!?()[]{}".forEach { add(it) }
        // Smart-quote / dash variants.
        add('\u2019'); add('\u2018'); add('\u201C'); add('\u201D'); add('\u00B7'); add('\u2013'); add('\u2014')
    }

    private val WHITESPACE = Regex("\\s+")

    fun normalize(raw: String): String {
        if (raw.isEmpty()) return ""
        val folded = TextNormalizer.fold(raw)
        // Folding can strip every character, so emptiness is checked again.
        if (folded.isEmpty()) return ""
        val sb = StringBuilder(folded.length)
        for (i in folded.indices) {
            val ch = folded[i]
            when {
                ch == '.' -> {
                    // Keep dots between digits (2.0); otherwise replace with space.
                    val prev = folded.getOrNull(i - 1)
                    val next = folded.getOrNull(i + 1)
                    // In "1.5." the first dot has digits on both sides and is kept, while the
                    // trailing dot has no next character and becomes a space.
                    if (prev != null && next != null && prev.isDigit() && next.isDigit()) sb.append('.') else sb.append(' ')
                }
                ch.isWhitespace() || ch in SEPARATORS -> sb.append(' ')
                else -> sb.append(ch)
            }
        }
        // One-for-one replacement can leave runs of spaces, which this collapses into one before
        // trimming.
        return sb.toString().replace(WHITESPACE, " ").trim()
    }

    fun tokenize(raw: String): List<String> {
        val n = normalize(raw)
        if (n.isEmpty()) return emptyList()
        return n.split(' ').filter { it.isNotEmpty() }
    }
}
