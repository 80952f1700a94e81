/*
 * Scores precomputed station documents against a query and returns the matches sorted best first.
 * The query is normalized once and split into tokens. Each document gets a whole-name bonus from
 * an exact, prefix or substring name comparison, plus points for each token from the best of its
 * name, tag, country and language fields. Documents with no name bonus and no matched token
 * outside the low-value set are dropped. The rest are ordered by score, then curated flag,
 * exact-name flag, lowercased name and id.
 */
package net.torlazo.radio.data.search

import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation

/**
 * Indexed, scored station search.
 *
 * Scoring bands:
 * - Exact raw name match:       100000
 * - Exact normalized name:      50000
 * - Name prefix:                10000
 * - Name substring:             2000
 * - Per full-query-token matched, weighted by field rank.
 *
 * Tie-breaks: score > curated > normalized exact > name > stationId.
 */
object StationSearchEngine {

    data class Scored(
        val document: StationSearchDocument,
        val score: Double,
        val matchedTokens: Int,
        val totalTokens: Int,
        val normalizedExactName: Boolean,
    ) {
        val station: RadioStation get() = document.station
    }

    fun rank(documents: List<StationSearchDocument>, query: String): List<RadioStation> =
        score(documents, query).map { it.station }

    fun score(documents: List<StationSearchDocument>, query: String): List<Scored> {
        val nq = SearchNormalizer.normalize(query)
        // A query that normalizes to nothing, or to only spaces, returns an empty list. The
        // trimmed, lowercased raw query is kept separately so an exact raw-name match can outrank
        // a normalized one.
        if (nq.isEmpty()) return emptyList()
        val qTokens = nq.split(' ').filter { it.isNotEmpty() }
        if (qTokens.isEmpty()) return emptyList()
        val rawQueryLower = query.trim().lowercase()

        // Capacity is capped at 256 so a long document list with few matches does not preallocate
        // a large array.
        val out = ArrayList<Scored>(documents.size.coerceAtMost(256))
        for (doc in documents) {
            val scored = scoreOne(doc, nq, qTokens, rawQueryLower) ?: continue
            out.add(scored)
        }
        out.sortWith(COMPARATOR)
        return out
    }

    private fun scoreOne(
        doc: StationSearchDocument,
        nq: String,
        qTokens: List<String>,
        rawQueryLower: String,
    ): Scored? {
        val rawExact = doc.rawNameLower == rawQueryLower
        val normExact = doc.normalizedName == nq
        // Prefix excludes an exact match, and substring excludes both, so only one name band
        // applies. Substring also needs a query of at least two characters.
        val prefix = !normExact && nq.isNotEmpty() && doc.normalizedName.startsWith(nq)
        val substring = !normExact && !prefix && nq.length >= 2 &&
            doc.normalizedName.contains(nq)

        val nameBonus = when {
            rawExact -> 100_000.0
            normExact -> 50_000.0
            prefix -> 10_000.0
            substring -> 2_000.0
            else -> 0.0
        }

        val hasWholeNameSignal = nameBonus > 0.0
        var tokenScore = 0.0
        var matched = 0
        var matchedNonLowValue = 0
        for (qt in qTokens) {
            val s = tokenFieldScore(doc, qt)
            if (s > 0.0) {
                matched++
                val lowValue = qt in SearchRelevance.LOW_VALUE_TOKENS
                if (!lowValue) matchedNonLowValue++
                tokenScore += if (lowValue) s * 0.4 else s
            }
        }
        // A document matched only by low-value tokens, with no name bonus, is discarded.
        if (!hasWholeNameSignal && matchedNonLowValue == 0) return null
        if (nameBonus == 0.0 && matched == 0) return null

        // Favor whole-name signal; then token coverage.
        val coverage = matched.toDouble() / qTokens.size.toDouble()
        // Example: with two query tokens, one exact name token (6) and no name bonus, coverage is
        // 0.5 and the score is 6 × 0.75 = 4.5.
        val score = nameBonus + tokenScore * (0.5 + 0.5 * coverage)
        if (score <= 0.0) return null

        return Scored(
            document = doc,
            score = score,
            matchedTokens = matched,
            totalTokens = qTokens.size,
            normalizedExactName = normExact || rawExact,
        )
    }

    /**
     * Best field score for one query token.
     */
    private fun tokenFieldScore(doc: StationSearchDocument, qt: String): Double {
        // Fields are tried from highest to lowest value. A later field can only change the result
        // when the name score is 0, since tags top out at 3 and country and language at 2.
        var best = nameTokenScore(doc, qt)
        if (best < 6.0) best = maxOf(best, tagScore(doc, qt))
        if (best < 6.0) best = maxOf(best, countryScore(doc, qt))
        if (best < 6.0) best = maxOf(best, languageScore(doc, qt))
        return best
    }

    private fun nameTokenScore(doc: StationSearchDocument, qt: String): Double {
        if (qt in doc.nameTokens) return 6.0
        // Tokens of two characters or fewer match only whole tokens, never prefixes or substrings.
        // The tag and country checks follow the same rule.
        if (qt.length <= 2) return 0.0
        if (doc.nameTokens.any { it.startsWith(qt) }) return 5.0
        if (doc.normalizedName.contains(qt)) return 4.0
        return 0.0
    }

    private fun tagScore(doc: StationSearchDocument, qt: String): Double {
        if (qt in doc.tagTokens) return 3.0
        if (qt.length <= 2) return 0.0
        if (doc.tagTokens.any { it.startsWith(qt) }) return 3.0
        return 0.0
    }

    private fun countryScore(doc: StationSearchDocument, qt: String): Double {
        val cc = doc.countryCode
        // A short token can still score here when it equals the country code.
        if (cc != null && cc == qt) return 2.0
        if (qt.length <= 2) return 0.0
        val cn = doc.countryNameNorm ?: return 0.0
        if (cn == qt || cn.split(' ').any { it == qt } || cn.contains(qt)) {
            return 2.0
        }
        return 0.0
    }

    private fun languageScore(doc: StationSearchDocument, qt: String): Double {
        if (doc.languageKeys.isEmpty()) return 0.0
        if (qt in doc.languageKeys) return 2.0
        // The token also matches when its canonical form from StationBrowseLogic is among the
        // document's keys.
        val canon = StationBrowseLogic.canonicalLanguageKey(qt)
        if (canon in doc.languageKeys) return 2.0
        return 0.0
    }

    /**
     * The chained tie-breaks give a deterministic order for equal scores.
     */
    private val COMPARATOR = compareByDescending<Scored> { it.score }
        .thenByDescending { it.document.isCurated }
        .thenByDescending { it.normalizedExactName }
        .thenBy { it.document.rawNameLower }
        .thenBy { it.document.station.id }
}
