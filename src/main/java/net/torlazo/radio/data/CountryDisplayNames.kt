/*
 * Normalizes country codes and turns two-letter codes into localized country names through
 * java.util.Locale, falling back to the code itself. isRealCountryCode relies on that fallback: a
 * code the JDK cannot name comes back unchanged and is treated as not real.
 */
package net.torlazo.radio.data

import java.util.Locale

object CountryDisplayNames {
    const val OTHER_CODE = "ZZ"

    fun normalize(raw: String?): String? {
        // " gb" becomes "GB"; null or blank input becomes null.
        val code = raw?.trim()?.uppercase().orEmpty()
        return code.ifEmpty { null }
    }

    /** Two uppercase ASCII letters. */
    fun isIsoAlpha2(code: String): Boolean =
        code.length == 2 && code.all { it in 'A'..'Z' }

    /** Real ISO country code — not group codes and not the ZZ fallback. */
    fun isRealCountryCode(raw: String?): Boolean {
        val code = normalize(raw) ?: return false
        if (code == OTHER_CODE) return false
        if (!isIsoAlpha2(code)) return false
        return displayName(code, Locale.ENGLISH) != code
    }

    fun displayName(code: String, displayLocale: Locale): String {
        // Codes that are not two letters, such as group codes, are returned as they are.
        if (!isIsoAlpha2(code)) return code
        // An ill-formed region makes the builder throw, and a blank name or one equal to the code
        // counts as unknown; both cases fall back to the code.
        return runCatching {
            val locale = Locale.Builder().setRegion(code).build()
            locale.getDisplayCountry(displayLocale)
                .takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
        }.getOrNull() ?: code
    }
}
