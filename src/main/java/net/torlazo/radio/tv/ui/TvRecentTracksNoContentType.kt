package net.torlazo.radio.tv.ui

/**
 * Default content type for list items: none.
 */
internal val TvRecentTracksNoContentType: (Any) -> Any? = { null }
