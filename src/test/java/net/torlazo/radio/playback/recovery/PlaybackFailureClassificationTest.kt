/*
 * Checks how media3 playback errors become recovery categories. An error is reduced to its error
 * code plus any HTTP status found by PlaybackErrorDetails.fromCause.
 * PlaybackFailureClassifier.classify then maps those two values together with an offline flag. A
 * second test checks that fromCause also reads Retry-After as milliseconds, including from a cause
 * wrapped in another exception.
 */
package net.torlazo.radio.playback.recovery

import android.net.Uri
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import java.io.IOException
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory.DECODER_UNSUPPORTED
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory.PERMANENT_HTTP
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory.SERVER_TEMPORARY
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory.SOURCE_UNAVAILABLE
import net.torlazo.radio.playback.recovery.PlaybackFailureCategory.TRANSIENT_NETWORK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackFailureClassificationTest {

    /**
     * Builds a PlaybackException with the bad-HTTP-status code whose cause carries the status and
     * headers. The .invalid URL only fills the DataSpec.
     */
    private fun httpError(status: Int, headers: Map<String, List<String>> = emptyMap()) = PlaybackException(
        "http $status",
        HttpDataSource.InvalidResponseCodeException(
            status, null, null, headers, DataSpec(Uri.parse("https://radio.invalid/live")), ByteArray(0),
        ),
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
    )

    /** As the service does it: the status comes from the cause chain, the rest from the code. */
    private fun categoryOf(error: PlaybackException, offline: Boolean = false): PlaybackFailureCategory =
        PlaybackFailureClassifier.classify(error.errorCode, PlaybackErrorDetails.fromCause(error)?.status, offline)

    @Test
    fun media3ErrorsMapToRecoveryCategories() {
        // When a status is present it decides the category: 404 and 400 are source unavailable,
        // 403 and 410 are permanent, and 503 and 408 are temporary.
        assertEquals(SOURCE_UNAVAILABLE, categoryOf(httpError(404)))
        assertEquals(PERMANENT_HTTP, categoryOf(httpError(403)))
        assertEquals(PERMANENT_HTTP, categoryOf(httpError(410)))
        assertEquals(SERVER_TEMPORARY, categoryOf(httpError(503)))
        assertEquals(SERVER_TEMPORARY, categoryOf(httpError(408)))
        assertEquals(SOURCE_UNAVAILABLE, categoryOf(httpError(400)))
        // Offline outranks any status.
        assertEquals(TRANSIENT_NETWORK, categoryOf(httpError(404), offline = true))

        // These errors carry no HTTP response, so only the error code decides.
        fun coded(code: Int) = PlaybackException("e", IOException("io"), code)
        assertEquals(TRANSIENT_NETWORK, categoryOf(coded(PlaybackException.ERROR_CODE_TIMEOUT)))
        assertEquals(TRANSIENT_NETWORK, categoryOf(coded(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)))
        assertEquals(TRANSIENT_NETWORK, categoryOf(coded(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)))
        assertEquals(PERMANENT_HTTP, categoryOf(coded(PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED)))
        assertEquals(SERVER_TEMPORARY, categoryOf(coded(PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE)))
        assertEquals(SOURCE_UNAVAILABLE, categoryOf(coded(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED)))
        assertEquals(DECODER_UNSUPPORTED, categoryOf(coded(PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)))
        assertEquals(PlaybackFailureCategory.UNKNOWN, categoryOf(coded(PlaybackException.ERROR_CODE_UNSPECIFIED)))
    }

    @Test
    fun retryAfterIsReadFromTheHttpCauseChain() {
        // The lowercase header name is matched, and spaces around the value are trimmed. Only the
        // first value counts, so 120 s becomes 120 000 ms and the 5 is ignored.
        val limited = httpError(429, mapOf("retry-after" to listOf(" 120 ", "5")))
        assertEquals(PlaybackErrorDetails.Http(429, 120_000L), PlaybackErrorDetails.fromCause(RuntimeException(limited)))
        // A date-form Retry-After is not read, so only the status is kept.
        assertEquals(PlaybackErrorDetails.Http(503, null), PlaybackErrorDetails.fromCause(httpError(503, mapOf("Retry-After" to listOf("Wed, 21 Oct 2015")))))
        // With no cause there is no HTTP detail at all, so the result is null rather than an Http
        // with a null status.
        assertNull(PlaybackErrorDetails.fromCause(PlaybackException("t", null, PlaybackException.ERROR_CODE_TIMEOUT)))
    }
}
