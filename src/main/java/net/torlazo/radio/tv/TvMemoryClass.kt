/*
 * Two device RAM tiers; TvMemoryPolicy picks one and sizes image caches by it.
 */
package net.torlazo.radio.tv

enum class TvMemoryClass { REGULAR, LOW_RAM }
