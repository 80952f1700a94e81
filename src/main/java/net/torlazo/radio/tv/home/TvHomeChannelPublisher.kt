package net.torlazo.radio.tv.home

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewChannelHelper
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import net.torlazo.radio.R

/**
 * Thin, exception-shielding wrapper over [PreviewChannelHelper]. Every call swallows errors, logs them
 * and degrades to a null / empty / zero result.
 *
 * A program without artwork gets a local drawable `android.resource://` poster.
 */
class TvHomeChannelPublisher(
    private val context: Context,
    private val resolver: ContentResolver = context.contentResolver,
) {

    /**
     * Created on first use, so building this publisher does not touch the TV provider.
     */
    private val helper by lazy { PreviewChannelHelper(context) }

    /**
     * Decoded once on first use. If decoding fails this stays null, and the channel is published
     * without a logo.
     */
    private val channelLogo: Bitmap? by lazy {
        runCatching { BitmapFactory.decodeResource(context.resources, R.drawable.radioplayer_logo_512) }.getOrNull()
    }

    private val programFallbackArtUri: Uri =
        Uri.parse("android.resource://${context.packageName}/drawable/radioplayer_logo_192")

    /**
     * Find this app's default "Your radio" channel by its internal provider id, creating it only if
     * absent. Returns the channel row id, or null on failure.
     */
    fun ensureYourRadioChannel(displayName: String): Long? = runCatching {
        // Matches on the fixed internal provider id, not the display name. Repeated calls and
        // renames therefore reuse one channel instead of publishing duplicates.
        val existing = helper.allChannels.firstOrNull {
            it.internalProviderId == "radioplayer:channel:your_radio:v1"
        }
        if (existing != null) {
            // If the name changed since it was published, update it in place — keeping the same
            // channel id. If the update fails we still return the existing id (best effort).
            if (existing.displayName?.toString() != displayName) {
                runCatching {
                    helper.updatePreviewChannel(existing.id, PreviewChannel.Builder(existing).setDisplayName(displayName).build())
                }.onFailure { Log.w(TAG, "channel name update failed: ${it.message}") }
            }
            existing.id
        } else {
            val builder = PreviewChannel.Builder()
                .setDisplayName(displayName)
                .setInternalProviderId("radioplayer:channel:your_radio:v1")
                .setAppLinkIntentUri(Uri.parse("radioplayer://play/"))
            channelLogo?.let { builder.setLogo(it) }
            // The returned value is the new channel row id.
            helper.publishDefaultChannel(builder.build())
        }
    }.onFailure { Log.w(TAG, "ensureYourRadioChannel failed: ${it.message}") }.getOrNull()

    /**
     * Read all RadioPlayer-owned programs on [channelId], scoped by valid station id. Queries the whole
     * provider and filters by `channelId` in Kotlin. Any failure is logged and yields an empty list.
     */
    fun readPrograms(channelId: Long): List<TvHomeExistingProgram> = runCatching<List<TvHomeExistingProgram>> {
        val out = ArrayList<TvHomeExistingProgram>()
        resolver.query(TvContractCompat.PreviewPrograms.CONTENT_URI, PreviewProgram.PROJECTION, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // A row that cannot be parsed is skipped rather than aborting the whole read.
                val p = runCatching { PreviewProgram.fromCursor(c) }.getOrNull() ?: continue
                // The query passes no selection, so every preview program in the provider is read
                // and those on other channels are dropped here.
                if (p.channelId != channelId) continue
                val key = p.internalProviderId ?: continue
                // Valid RadioPlayer-owned program iff its namespaced key carries a valid station id.
                if (TvHomeIdentity.stationIdFromProgramKey(key) == null) continue
                out += TvHomeExistingProgram(
                    providerRowId = p.id,
                    internalProviderId = key,
                    title = p.title,
                    description = p.description,
                    artworkUri = p.posterArtUri?.toString(),
                    weight = p.weight,
                )
            }
        }
        out
    }.getOrElse { Log.w(TAG, "readPrograms failed: ${it.message}"); emptyList() }

    /** Apply [plan] (delete → update → insert). Returns the number of successful operations. */
    fun applyPlan(channelId: Long, plan: TvHomeChannelDiff.Plan): Int {
        var done = 0
        // Each operation runs on its own, so one failing row does not stop the rest. The count
        // covers only successes. For example, 2 deletes, 1 failed update and 3 inserts return 5.
        for (rowId in plan.deleteRowIds) {
            runCatching { helper.deletePreviewProgram(rowId) }
                .onSuccess { done++ }
                .onFailure { Log.w(TAG, "delete $rowId failed: ${it.message}") }
        }
        for ((rowId, desired) in plan.update) {
            runCatching { helper.updatePreviewProgram(rowId, buildProgram(channelId, desired)) }
                .onSuccess { done++ }
                .onFailure { Log.w(TAG, "update $rowId failed: ${it.message}") }
        }
        for (desired in plan.insert) {
            runCatching { helper.publishPreviewProgram(buildProgram(channelId, desired)) }
                .onSuccess { done++ }
                .onFailure { Log.w(TAG, "insert ${desired.stationId} failed: ${it.message}") }
        }
        return done
    }

    /** Delete every RadioPlayer-owned preview program on the channel. */
    fun deleteAllPrograms(channelId: Long) {
        runCatching {
            // If reading fails, this loop sees an empty list and deletes nothing. Single delete
            // failures are ignored without logging.
            for (existing in readPrograms(channelId)) {
                runCatching { helper.deletePreviewProgram(existing.providerRowId) }
            }
        }.onFailure { Log.w(TAG, "deleteAllPrograms failed: ${it.message}") }
    }

    private fun buildProgram(channelId: Long, d: TvHomeDesiredProgram): PreviewProgram {
        val builder = PreviewProgram.Builder()
            .setChannelId(channelId)
            .setType(TvContractCompat.PreviewProgramColumns.TYPE_STATION)
            .setTitle(d.title)
            .setInternalProviderId(d.programKey)
            .setContentId(d.stationId)
            .setIntentUri(Uri.parse(d.intentUri))
            .setWeight(d.weight)
            .setLive(true)
        // Blank descriptions are left unset rather than written as empty text.
        if (!d.description.isNullOrBlank()) builder.setDescription(d.description)

        // A blank artwork string counts as absent, so the program still gets the bundled fallback
        // poster.
        val poster = d.artworkUri?.takeIf { it.isNotBlank() }
        builder.setPosterArtUri(if (poster != null) Uri.parse(poster) else programFallbackArtUri)
            .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1)
        return builder.build()
    }

    private companion object {
        const val TAG = "TvHomeChannelPublisher"
    }
}
