/*
 * Optional named theme values for a station, each defaulting to null so a hint can be partial.
 */
package net.torlazo.radio.data.model

data class StationThemeHint(
    val accent: String? = null,
    val accent2: String? = null,
    val accent3: String? = null,
    val page: String? = null,
    val panel: String? = null,
    val primary: String? = null,
    val secondary: String? = null,
    val background: String? = null
) {
    /**
     * True only when all eight fields are null; empty strings still count as set.
     */
    val isEmpty: Boolean
        get() = accent == null &&
            accent2 == null &&
            accent3 == null &&
            page == null &&
            panel == null &&
            primary == null &&
            secondary == null &&
            background == null
}
