package net.torlazo.radio.playback.recovery

/**
 * Classifies a playback failure into a coarse [PlaybackFailureCategory].
 *
 * All classification routes through [PlaybackFailureTaxonomy]; this object
 * only layers the fine class's coarser [PlaybackFailureCategory] projection
 * on top.
 */
object PlaybackFailureClassifier {

    /** Classify a failure from a player error code + optional HTTP status + offline flag. */
    fun classify(errorCode: Int, httpStatus: Int?, offline: Boolean): PlaybackFailureCategory =
        PlaybackFailureTaxonomy.classify(errorCode, httpStatus, offline).toCategory()

    /**
     * Fine-grained sibling of [classify] returning the [PlaybackFailureClass]
     * this failure maps to.
     */
    fun classifyFine(errorCode: Int, httpStatus: Int?, offline: Boolean): PlaybackFailureClass =
        PlaybackFailureTaxonomy.classify(errorCode, httpStatus, offline)

    /** Category for a stalled stream. */
    fun stall(): PlaybackFailureCategory = PlaybackFailureCategory.STREAM_STALLED

    /** Category for a stream that plays but produces no audible output. */
    fun silence(): PlaybackFailureCategory = PlaybackFailureCategory.SILENT_STREAM
}
