/*
 * Stand-in for the system's TV provider (authority android.media.tv, TvContract.AUTHORITY), which
 * only a TV device has. It keeps channels and preview programs in memory, and channel logos as
 * files in the app's cache, and answers insert, query, update, delete and openFile on
 * TvContract's channel and preview-program addresses the way the androidx.tvprovider stand-in
 * calls them (whole tables or single rows, no selection). Tests register it with
 * Robolectric.setupContentProvider(StubTvProvider::class.java, TvContract.AUTHORITY).
 */
package net.torlazo.radio.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import java.io.File
import java.io.FileNotFoundException

class StubTvProvider : ContentProvider() {
    /** Rows by id, keyed by table: TvContract's path segments "channel" and "preview_program". */
    private val tables = mapOf("channel" to sortedMapOf<Long, ContentValues>(), "preview_program" to sortedMapOf())
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String? = null

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (rows, _) = rows(uri, null)
        val id = nextId++
        rows[id] = ContentValues(values).apply { put(BaseColumns._ID, id) }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val (rows, id) = rows(uri, selection)
        val columns = projection ?: rows.values.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply {
            for ((rowId, row) in rows) if (id == null || id == rowId) addRow(columns.map { row.get(it) })
        }
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (rows, id) = rows(uri, selection)
        val row = id?.let(rows::get) ?: return 0
        values?.let { row.putAll(it) }
        row.put(BaseColumns._ID, id)
        return 1
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val (rows, id) = rows(uri, selection)
        return if (id?.let(rows::remove) != null) 1 else 0
    }

    /** A channel's logo, channel/<id>/logo. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        if (segments.size != 3 || segments[0] != "channel" || segments[2] != "logo") throw FileNotFoundException("$uri")
        val file = File(context!!.cacheDir, "tv_channel_logo_${segments[1]}.png")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** The table [uri] addresses and the row id it names, if any. */
    private fun rows(uri: Uri, selection: String?): Pair<MutableMap<Long, ContentValues>, Long?> {
        require(selection == null) { "the stand-in answers no selection" }
        val segments = uri.pathSegments
        val rows = tables[segments.firstOrNull()] ?: throw IllegalArgumentException("unknown address $uri")
        return rows to segments.getOrNull(1)?.toLong()
    }
}
