/*
 * Reads the asset file as UTF-8 text in one go and parses it with every station forced to curated,
 * passing on the parser's raw and invalid entry counts.
 */
package net.torlazo.radio.data.local

import android.content.res.AssetManager

/** Reads the bundled catalog from the app's assets; its stations count as curated. */
class AssetBundledStationSource(
    private val assets: AssetManager,
    private val fileName: String = DEFAULT_FILE_NAME,
    private val parser: StationJsonParser = StationJsonParser(),
) : BundledStationSource {
    override fun loadStations(): BundledCatalogLoad {
        // use closes the stream even when reading throws; a missing asset throws from open, as the
        // interface allows.
        val json = assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val result = parser.parse(json, forceCurated = true)
        return BundledCatalogLoad(result.stations, result.rawCount, result.invalidCount)
    }

    companion object {
        const val DEFAULT_FILE_NAME = "stations.json"
    }
}
