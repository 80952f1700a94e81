package net.torlazo.radio.data.remote

import java.io.IOException
import net.torlazo.radio.BuildConfig
import net.torlazo.radio.data.local.StationJsonParser
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches the catalog JSON from [url] with a blocking call; the repository runs it on its I/O
 * dispatcher.
 */
class RemoteStationSource(
    private val client: OkHttpClient,
    private val url: String = BuildConfig.CATALOG_URL,
    private val parser: StationJsonParser = StationJsonParser(),
) : RemoteCatalogFetcher {
    override suspend fun fetchCatalog(): RemoteCatalogLoad {
        val request = Request.Builder().url(url).header("Accept", "application/json").build()
        val json = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Catalog request failed: HTTP ${response.code}")
            response.body?.string() ?: throw IOException("Catalog response has no body")
        }
        val stations = parser.parseList(json)
        // A malformed or empty catalog is a failed refresh, so the stations shown are kept.
        if (stations.isEmpty()) throw IOException("Catalog holds no valid station")
        return RemoteCatalogLoad(stations, SOURCE_LABEL)
    }

    companion object {
        const val SOURCE_LABEL = "remote"
    }
}
