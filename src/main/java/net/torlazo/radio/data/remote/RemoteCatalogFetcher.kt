package net.torlazo.radio.data.remote

/** Fetches the station catalog from the network. */
interface RemoteCatalogFetcher {
    /** Returns the fetched catalog; throws when it cannot be fetched or holds no station. */
    suspend fun fetchCatalog(): RemoteCatalogLoad
}
