package net.torlazo.radio.review

/**
 * Additional safeguards for review opportunity detection.
 * Returns true when device/UI state is appropriate for review prompt.
 */
object ReviewOpportunityGate {
    /**
     * All three flags must hold. The caller should check this before calling
     * offerReviewIfEligible.
     */
    fun isGoodOpportunity(
        isOnListLikeScreen: Boolean,
        playbackIsBusy: Boolean,
        hasBlockingUi: Boolean,
    ): Boolean {
        // Never offer review while:
        // - explicitly not on allowed screen
        // - playback is in transient busy state
        // - any bottom sheet/dialog is open (blocking UI)
        return isOnListLikeScreen && !playbackIsBusy && !hasBlockingUi
    }
}
