package net.torlazo.radio.ui

import java.net.URI

/**
 * Checks URLs before they are opened outside the app.
 */
object SafeExternalUrl {
    /**
     * Returns the trimmed URL if it parses as an http or https URI with a
     * non-blank host, or null if the URL should not be opened.
     */
    fun forExternalView(raw: String?): String? {
        val t = raw?.trim().orEmpty()
        if (t.isEmpty()) return null
        // Unparseable input, such as text with spaces, yields null instead of throwing.
        val uri = runCatching { URI(t) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null
        // Opaque forms such as "http:x" have no host and are rejected here.
        if (uri.host.isNullOrBlank()) return null
        return t
    }
}
