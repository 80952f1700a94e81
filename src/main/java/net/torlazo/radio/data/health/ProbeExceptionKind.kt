package net.torlazo.radio.data.health

/**
 * Broad transport/IO category of a single probe exception.
 */
enum class ProbeExceptionKind {
    /** Connect or read timeouts. */
    TIMEOUT,

    /** DNS-resolution failures. */
    DNS,

    /** TLS / certificate problems. */
    TLS,

    /** Any other I/O failure. */
    IO,

    /** Catch-all for anything else. */
    OTHER,
}
