/*
 * Escalating idle levels that TvDisplaySafetyPolicy derives from elapsed idle time.
 */
package net.torlazo.radio.tv

enum class TvDisplayIdleState {
    ACTIVE,
    IDLE,
    DEEP_IDLE,
}
