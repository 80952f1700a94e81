/*
 * Holds the fixed privacy policy address as its parts and checks candidate strings against it.
 */
package net.torlazo.radio.ui

import java.net.URI

object PrivacyPolicyUrl {
    const val SCHEME = "https"
    const val HOST = "app.example"
    const val PATH = "/privacy.html"
    const val VALUE = "$SCHEME://$HOST$PATH"

    /**
     * Accepts only the https scheme with the canonical host and path.
     */
    fun isValid(url: String?): Boolean {
        // Null, empty and whitespace-only input is rejected before parsing.
        if (url.isNullOrBlank()) return false
        // Input is trimmed before parsing, and any parse exception yields false. A missing scheme
        // or host compares unequal. Scheme and host ignore case, but the path must match exactly.
        return try {
            val uri = URI(url.trim())
            uri.scheme.equals(SCHEME, ignoreCase = true) &&
                uri.host.equals(HOST, ignoreCase = true) &&
                (uri.path == PATH || uri.path == PATH.removePrefix("/").let { "/$it" }) &&
                uri.path == PATH
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Stricter than isValid: the trimmed text must equal VALUE character for character, so an
     * upper-case scheme passes isValid but fails here.
     */
    fun assertCanonical(url: String): Boolean = url.trim() == VALUE && isValid(url)
}
