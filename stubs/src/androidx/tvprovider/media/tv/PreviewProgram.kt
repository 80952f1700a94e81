/*
 * Stand-in for androidx.tvprovider (not served at any version here): a preview program row as
 * ContentValues under android.media.tv.TvContract.PreviewPrograms' columns, with the members
 * tv/home calls.
 */
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.database.Cursor
import android.media.tv.TvContract.PreviewPrograms
import android.net.Uri
import android.provider.BaseColumns

class PreviewProgram private constructor(private val values: ContentValues) {
    val id: Long get() = values.getAsLong(BaseColumns._ID) ?: -1L
    val channelId: Long get() = values.getAsLong(PreviewPrograms.COLUMN_CHANNEL_ID) ?: -1L
    val internalProviderId: String? get() = values.getAsString(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID)
    val title: String? get() = values.getAsString(PreviewPrograms.COLUMN_TITLE)
    val description: String? get() = values.getAsString(PreviewPrograms.COLUMN_SHORT_DESCRIPTION)
    val posterArtUri: Uri? get() = values.getAsString(PreviewPrograms.COLUMN_POSTER_ART_URI)?.let(Uri::parse)
    /**
     * An unset weight reads as 0 in this stub, whereas the library's getter gives -1 for a weight
     * that was never set.
     */
    val weight: Int get() = values.getAsInteger(PreviewPrograms.COLUMN_WEIGHT) ?: 0

    /** The row to write: every column but the id. */
    fun toContentValues(): ContentValues = ContentValues(values).apply { remove(BaseColumns._ID) }

    class Builder {
        private val values = ContentValues()

        fun setChannelId(channelId: Long): Builder = apply { values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId) }
        fun setType(type: Int): Builder = apply { values.put(PreviewPrograms.COLUMN_TYPE, type) }
        fun setTitle(title: String): Builder = apply { values.put(PreviewPrograms.COLUMN_TITLE, title) }
        fun setDescription(description: String?): Builder = apply { values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description) }
        fun setInternalProviderId(id: String): Builder = apply { values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id) }
        fun setContentId(id: String): Builder = apply { values.put(PreviewPrograms.COLUMN_CONTENT_ID, id) }
        fun setIntentUri(uri: Uri): Builder = apply { values.put(PreviewPrograms.COLUMN_INTENT_URI, uri.toString()) }
        fun setWeight(weight: Int): Builder = apply { values.put(PreviewPrograms.COLUMN_WEIGHT, weight) }
        fun setLive(live: Boolean): Builder = apply { values.put(PreviewPrograms.COLUMN_LIVE, if (live) 1 else 0) }
        fun setPosterArtUri(uri: Uri): Builder = apply { values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString()) }
        fun setPosterArtAspectRatio(ratio: Int): Builder = apply { values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio) }
        fun build(): PreviewProgram = PreviewProgram(ContentValues(values))
    }

    companion object {
        @JvmField
        val PROJECTION: Array<String> = arrayOf(
            BaseColumns._ID,
            PreviewPrograms.COLUMN_CHANNEL_ID,
            PreviewPrograms.COLUMN_TYPE,
            PreviewPrograms.COLUMN_TITLE,
            PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
            PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            PreviewPrograms.COLUMN_CONTENT_ID,
            PreviewPrograms.COLUMN_INTENT_URI,
            PreviewPrograms.COLUMN_WEIGHT,
            PreviewPrograms.COLUMN_LIVE,
            PreviewPrograms.COLUMN_POSTER_ART_URI,
            PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
        )

        fun fromCursor(cursor: Cursor): PreviewProgram = PreviewProgram(cursorValues(cursor))
    }
}
