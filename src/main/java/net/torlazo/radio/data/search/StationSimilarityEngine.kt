package net.torlazo.radio.data.search

import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.model.RadioStation

/**
 * Compute similar / related stations for a given source station.
 *
 * The engine is stateless and deterministic (given a station + catalog it
 * always returns the same list).
 */
object StationSimilarityEngine {

  /**
     * Return up to [limit] stations similar to [source], ranked by score.
     *
     * @param source     The station used as the seed for similarity.
     * @param catalog    The catalog to search through.
     *                   Do NOT include [source] — it is filtered by ID anyway.
     * @param limit      Maximum results to return (default 8).
     */
  fun similar(
    source: RadioStation,
    catalog: List<RadioStation>,
    limit: Int = 8,
  ): List<StationSimilarityResult> {
    val sourceGenres = StationBrowseLogic.categoryKeysFor(source)
    val sourceLangs = canonicalLanguages(source)
    val sourceCountry = CountryDisplayNames.normalize(source.countryCode)
    val sourceCodec = CodecClass.of(source.codec)
    val sourceBitrate = BitrateBucket.of(source.bitrateKbps)

    val seen = HashSet<String>()
    val results = ArrayList<StationSimilarityResult>()

    for (candidate in catalog) {
            // Skip self and duplicates.
      if (candidate.id == source.id || !seen.add(candidate.id)) continue

      // --- Must share at least one genre OR (same language AND same country) ---
      val candidateGenres = StationBrowseLogic.categoryKeysFor(candidate)
      val sharedGenres = candidateGenres.intersect(sourceGenres)

      val candidateLangs = canonicalLanguages(candidate)
      val sharedLangs = candidateLangs.intersect(sourceLangs)

      val candidateCountry = CountryDisplayNames.normalize(candidate.countryCode)
      // A null source country never matches, so two stations with no country are not counted as
      // the same country.
      val sameCountry = sourceCountry != null && candidateCountry == sourceCountry

      val hasGenreOverlap = sharedGenres.isNotEmpty()
      val hasLangCountry = sharedLangs.isNotEmpty() && sameCountry

      // A candidate with no genre overlap qualifies only through language plus country, which
      // scores exactly 35 + 15 = 50 and so still meets the gate below.
      if (!hasGenreOverlap && !hasLangCountry) continue

      // --- Score ---
      var score = 0
      // Keeps reasons in the order they are added.
      val reasons = LinkedHashSet<SimilarityReason>()

      if (hasGenreOverlap) {
                // +100 base, +25 per additional shared genre (capped at +50)
        val extra = ((sharedGenres.size - 1) * 25).coerceAtMost(50)
        // Example: three shared genres give 100 + 50 = 150, and four also give 150 because the
        // extra is capped.
        score += 100 + extra
        reasons += SimilarityReason.SHARED_GENRE
      }
      if (sharedLangs.isNotEmpty()) {
        score += 35
        reasons += SimilarityReason.SHARED_LANGUAGE
      }
      if (sameCountry) {
        score += 15
        reasons += SimilarityReason.SAME_COUNTRY
      }
      val candidateCodec = CodecClass.of(candidate.codec)
      // Codec and bitrate add at most 5 together, while every other weight is a multiple of 5.
      // They can tie a candidate with a higher base score but never pass it.
      if (sourceCodec != null && candidateCodec == sourceCodec) {
        score += 3
        reasons += SimilarityReason.SAME_CODEC
      }
      val candidateBitrate = BitrateBucket.of(candidate.bitrateKbps)
      if (sourceBitrate != null && candidateBitrate == sourceBitrate) {
        score += 2
        reasons += SimilarityReason.SIMILAR_BITRATE
      }

            // Minimum quality gate: score must be at least 50.
      if (score >= 50) {
        results += StationSimilarityResult(
          station = candidate,
          score = score,
          reasons = reasons,
          sharedGenreKeys = sharedGenres,
          sharedLanguageKeys = sharedLangs,
        )
      }
    }

    // Curation, normalized name and ID break score ties so the order is stable.
    results.sortWith(
      compareByDescending<StationSimilarityResult> { it.score }
        .thenByDescending { it.station.isCurated }
        .thenBy { SearchNormalizer.normalize(it.station.name) }
        .thenBy { it.station.id },
    )

    // subList is only a view, so it is copied into a separate list.
    return if (results.size > limit) results.subList(0, limit).toList() else results
  }

  private fun canonicalLanguages(station: RadioStation): Set<String> =
    station.language
      ?.let { StationBrowseLogic.splitLanguageParts(it) }
      ?.map { StationBrowseLogic.canonicalLanguageKey(it) }
      ?.toSet()
      ?: emptySet()
}
