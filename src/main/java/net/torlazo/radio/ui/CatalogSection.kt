/*
 * Enumerates the four catalog sections: all, favorites, recent and countries.
 */
package net.torlazo.radio.ui

enum class CatalogSection {
    All,
    Favorites,
    Recent,
    Countries
}
