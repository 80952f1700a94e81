/*
 * Stand-in for androidx.tvprovider (not served at any version here): a preview channel row as
 * ContentValues under android.media.tv.TvContract.Channels' columns, with the members tv/home calls.
 */
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.media.tv.TvContract.Channels
import android.net.Uri
import android.provider.BaseColumns

class PreviewChannel private constructor(
    private val values: ContentValues,
    internal val logo: Bitmap?,
) {
    val id: Long get() = values.getAsLong(BaseColumns._ID) ?: -1L
    val displayName: CharSequence? get() = values.getAsString(Channels.COLUMN_DISPLAY_NAME)
    val internalProviderId: String? get() = values.getAsString(Channels.COLUMN_INTERNAL_PROVIDER_ID)

    /** The row to write: every column but the id. */
    fun toContentValues(): ContentValues = ContentValues(values).apply { remove(BaseColumns._ID) }

    class Builder() {
        private val values = ContentValues().apply { put(Channels.COLUMN_TYPE, Channels.TYPE_PREVIEW) }
        private var logo: Bitmap? = null

        constructor(other: PreviewChannel) : this() {
            values.putAll(other.values)
            logo = other.logo
        }

        fun setDisplayName(name: CharSequence): Builder = apply { values.put(Channels.COLUMN_DISPLAY_NAME, name.toString()) }
        fun setInternalProviderId(id: String): Builder = apply { values.put(Channels.COLUMN_INTERNAL_PROVIDER_ID, id) }
        fun setAppLinkIntentUri(uri: Uri): Builder = apply { values.put(Channels.COLUMN_APP_LINK_INTENT_URI, uri.toString()) }
        fun setLogo(logo: Bitmap): Builder = apply { this.logo = logo }
        fun build(): PreviewChannel = PreviewChannel(ContentValues(values), logo)
    }

    companion object {
        /**
         * This stub reads only these five columns, so a channel loaded through fromCursor carries
         * nothing else, unlike the library's projection, which also reads columns such as the
         * description and the internal provider data.
         */
        @JvmField
        val PROJECTION: Array<String> = arrayOf(
            BaseColumns._ID,
            Channels.COLUMN_TYPE,
            Channels.COLUMN_DISPLAY_NAME,
            Channels.COLUMN_INTERNAL_PROVIDER_ID,
            Channels.COLUMN_APP_LINK_INTENT_URI,
        )

        fun fromCursor(cursor: Cursor): PreviewChannel = PreviewChannel(cursorValues(cursor), null)
    }
}

/** The cursor's current row, each column as text (or a long for the id). */
internal fun cursorValues(cursor: Cursor): ContentValues = ContentValues().apply {
    for (i in 0 until cursor.columnCount) {
        val name = cursor.getColumnName(i)
        when {
            cursor.isNull(i) -> putNull(name)
            name == BaseColumns._ID -> put(name, cursor.getLong(i))
            else -> put(name, cursor.getString(i))
        }
    }
}
