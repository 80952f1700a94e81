/*
 * Stand-in for androidx.tvprovider (not served at any version here): publishes, reads, updates and
 * deletes preview channels and programs through ContentResolver at android.media.tv.TvContract's
 * addresses, with only the members tv/home calls.
 */
package androidx.tvprovider.media.tv

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.tv.TvContract
import android.net.Uri

class PreviewChannelHelper(context: Context) {
    private val resolver = context.contentResolver

    /** This app's channels (the provider shows each app only its own). */
    val allChannels: List<PreviewChannel>
        get() = resolver.query(TvContract.Channels.CONTENT_URI, PreviewChannel.PROJECTION, null, null, null)
            ?.use { c -> buildList { while (c.moveToNext()) add(PreviewChannel.fromCursor(c)) } }
            .orEmpty()

    /** Inserts [channel] and its logo; returns the new channel id. */
    fun publishDefaultChannel(channel: PreviewChannel): Long {
        val uri = resolver.insert(TvContract.Channels.CONTENT_URI, channel.toContentValues())
        check(uri != null && uri != Uri.EMPTY) { "Channel insertion failed" }
        val channelId = ContentUris.parseId(uri)
        channel.logo?.let { storeLogo(channelId, it) }
        return channelId
    }

    fun updatePreviewChannel(channelId: Long, update: PreviewChannel) {
        resolver.update(TvContract.buildChannelUri(channelId), update.toContentValues(), null, null)
        update.logo?.let { storeLogo(channelId, it) }
    }

    fun getPreviewProgram(programId: Long): PreviewProgram? =
        resolver.query(TvContract.buildPreviewProgramUri(programId), PreviewProgram.PROJECTION, null, null, null)
            ?.use { c -> if (c.moveToFirst()) PreviewProgram.fromCursor(c) else null }

    /** Inserts [program]; returns the new program id, or -1 when the provider refused it. */
    fun publishPreviewProgram(program: PreviewProgram): Long =
        resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program.toContentValues())
            ?.let(ContentUris::parseId) ?: -1L

    fun updatePreviewProgram(programId: Long, update: PreviewProgram) {
        resolver.update(TvContract.buildPreviewProgramUri(programId), update.toContentValues(), null, null)
    }

    fun deletePreviewProgram(programId: Long) {
        resolver.delete(TvContract.buildPreviewProgramUri(programId), null, null)
    }

    private fun storeLogo(channelId: Long, logo: Bitmap) {
        resolver.openOutputStream(TvContract.buildChannelLogoUri(channelId))?.use { out ->
            logo.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }
}
