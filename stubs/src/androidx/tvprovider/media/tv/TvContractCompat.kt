/*
 * Stand-in for androidx.tvprovider (not served at any version here): only the members the app's
 * tv/home package calls. The constants are android.media.tv.TvContract's own.
 */
package androidx.tvprovider.media.tv

import android.media.tv.TvContract
import android.net.Uri

object TvContractCompat {
    const val ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED = TvContract.ACTION_PREVIEW_PROGRAM_BROWSABLE_DISABLED
    const val EXTRA_PREVIEW_PROGRAM_ID = TvContract.EXTRA_PREVIEW_PROGRAM_ID

    object PreviewPrograms {
        val CONTENT_URI: Uri = TvContract.PreviewPrograms.CONTENT_URI
    }

    object PreviewProgramColumns {
        const val TYPE_STATION = TvContract.PreviewPrograms.TYPE_STATION
        const val ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1
    }
}
