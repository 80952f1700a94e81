/*
 * One selectable facet value with its display label, match count and chosen state.
 */
package net.torlazo.radio.data.search

data class FacetOption(
    val key: String,
    val label: String,
    val count: Int,
    val selected: Boolean,
)
