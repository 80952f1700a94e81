/*
 * Maps a locale tag list to a supported app language, where System carries a null tag.
 */
package net.torlazo.radio.ui

enum class AppLanguageOption(val localeTag: String?) {
    System(null),
    English("en"),
    Slovenian("sl");

    companion object {
        fun fromLocaleTags(tags: String?): AppLanguageOption {
            // Only the first comma-separated tag counts, trimmed and lowercased. Null becomes
            // empty, so " en-US, sl" gives English, while "sla" gives System.
            val primary = tags
                ?.split(',')
                ?.firstOrNull()
                ?.trim()
                ?.lowercase()
                .orEmpty()

            return when {
                primary.isEmpty() -> System
                primary == "sl" || primary.startsWith("sl-") -> Slovenian
                primary == "en" || primary.startsWith("en-") -> English
                else -> System
            }
        }
    }
}
