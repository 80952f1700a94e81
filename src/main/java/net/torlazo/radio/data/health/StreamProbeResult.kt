/*
 * Lists the possible verdicts of probing a single stream endpoint.
 */
package net.torlazo.radio.data.health

enum class StreamProbeResult {
    PLAYABLE,
    REDIRECT,
    HTTP_ERROR,
    TIMEOUT,
    DNS_ERROR,
    TLS_ERROR,
    INVALID_URL,
    UNKNOWN,
}
