/*
 * Ranks where now-playing text came from, and records which origins carry real track info. Unknown
 * or null names parse to NONE.
 */
package net.torlazo.radio.playback.nowplaying

enum class NowPlayingSource {
    ICY,
    MEDIA3,
    ID3,
    HLS,
    STATION,
    NONE;

    val priority: Int get() = when (this) {
        ICY -> 40
        ID3 -> 38
        HLS -> 36
        MEDIA3 -> 30
        STATION -> 10
        NONE -> 0
    }

    val isTrackCarrying: Boolean get() = when (this) {
        ICY, ID3, HLS, MEDIA3 -> true
        STATION, NONE -> false
    }

    companion object {
        /**
         * Surrounding whitespace and letter case are ignored when matching names.
         */
        fun fromNameOrNone(name: String?): NowPlayingSource =
            entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) } ?: NONE
    }
}
