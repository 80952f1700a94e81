/*
 * Maps the raw outcome of a stream probe, a caught exception kind or else an HTTP status, to a
 * StreamProbeResult.
 */
package net.torlazo.radio.data.health

object StreamProbeResultClassifier {

    const val PROBE_TIMEOUT_MS = 8_000L
    const val MAX_REDIRECTS = 5
    const val MAX_CONCURRENT_PROBES = 6

    fun classify(
        httpStatus: Int?,
        redirected: Boolean,
        exceptionKind: ProbeExceptionKind?,
    ): StreamProbeResult = when {
        // An exception kind outranks any status; IO and OTHER both map to UNKNOWN.
        exceptionKind != null -> when (exceptionKind) {
            ProbeExceptionKind.TIMEOUT -> StreamProbeResult.TIMEOUT
            ProbeExceptionKind.DNS -> StreamProbeResult.DNS_ERROR
            ProbeExceptionKind.TLS -> StreamProbeResult.TLS_ERROR
            ProbeExceptionKind.IO -> StreamProbeResult.UNKNOWN
            ProbeExceptionKind.OTHER -> StreamProbeResult.UNKNOWN
        }
        httpStatus == null -> StreamProbeResult.UNKNOWN
        // A 2xx reached after a redirect counts as REDIRECT, e.g. status 200 with redirected true.
        httpStatus in 200..299 -> if (redirected) StreamProbeResult.REDIRECT else StreamProbeResult.PLAYABLE
        httpStatus in 300..399 -> StreamProbeResult.REDIRECT
        httpStatus in 400..599 -> StreamProbeResult.HTTP_ERROR
        else -> StreamProbeResult.UNKNOWN
    }
}
