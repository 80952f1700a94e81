/*
 * Declares three health grades a station can be given.
 */
package net.torlazo.radio.home.recommend

enum class StationHealthClass {
    OK,
    SUSPECT,
    BAD,
}
