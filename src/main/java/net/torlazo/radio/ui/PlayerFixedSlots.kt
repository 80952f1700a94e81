/*
 * Holds one fixed set of player layout measurements in dp, tagged with a height mode, and works
 * out from those heights whether the optional visualizer and collections slots are shown.
 */
package net.torlazo.radio.ui

internal data class PlayerFixedSlots(
    val mode: PlayerHeightMode,
    val artworkSizeDp: Int,
    val verticalGapDp: Int,
    val headerToArtworkGapDp: Int,
    val playButtonDp: Int,
    val headerHeightDp: Int,
    val titleSlotHeightDp: Int,
    val metadataSlotHeightDp: Int,
    val trackSlotHeightDp: Int,
    val statusSlotHeightDp: Int,
    val errorActionSlotHeightDp: Int,
    val transportRowHeightDp: Int,
    val volumeSlotHeightDp: Int,
    val collectionTopGapDp: Int,
    val collectionSelectorToCardsGapDp: Int,
    val collectionArtworkToLabelGapDp: Int,
    val collectionsSlotHeightDp: Int,
    val collectionsPresentation: PlayerCollectionsPresentation,
    val collectionRowHeightDp: Int,
    val titleSideReserveDp: Int,
    val visualizerSlotHeightDp: Int = 0,
    val visualizerTopGapDp: Int = 0,
    val sectionGapDp: Int = 0
) {
    /**
     * The visualizer height defaults to zero, so this slot stays hidden unless a positive height
     * is passed.
     */
    val showVisualizerSlot: Boolean get() = visualizerSlotHeightDp > 0
    /**
     * Both checks must pass, so a zero height hides collections even when the presentation is not
     * Hidden.
     */
    val showCollectionsSlot: Boolean get() =
        collectionsPresentation != PlayerCollectionsPresentation.Hidden && collectionsSlotHeightDp > 0
}
