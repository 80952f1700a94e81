package net.torlazo.radio.data.search

import net.torlazo.radio.data.model.RadioStation

/** A single similar-station result with scoring metadata. */
data class StationSimilarityResult(
  val station: RadioStation,
  val score: Int,
  val reasons: Set<SimilarityReason>,
  val sharedGenreKeys: Set<String> = emptySet(),
  val sharedLanguageKeys: Set<String> = emptySet(),
)
