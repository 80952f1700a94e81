package net.torlazo.radio.cast

/**
 * Policy helpers for Cast load gating and catalog attempts.
 */
object CastMediaPolicy {
    /**
     * True when [url] must never be offered to a Cast load.
     */
    fun rejectsRawExternalUrl(url: String): Boolean {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return true
        val lower = trimmed.lowercase()
        if (lower.startsWith("file:") || lower.startsWith("content:") || lower.startsWith("android.resource:")) return true
        if (lower.contains("://127.") || lower.contains("://localhost") || lower.contains("@")) return true
        // Only NotCastable rejects here; IpHost, HttpCleartext and codec classes pass this check
        // even though allowsCastAttempt refuses them.
        return CastStreamCompatibility.assessUrl(trimmed).classification ==
            CastStreamCompatibility.Class.NotCastable
    }

    /**
     * Whether a Cast attempt is allowed for [url], per [CastStreamCompatibility.Assessment.castable].
     */
    fun allowsCastAttempt(url: String, codec: String? = null): Boolean {
        // Without a codec, only the URL decides the outcome.
        val assessment = CastStreamCompatibility.assessUrl(url, codec)
        return assessment.castable
    }
}
