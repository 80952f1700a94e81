/*
 * Turns available height and font scale into one of three height modes, then derives every fixed
 * slot size of the player screen from that mode. heightMode picks the mode. The per-mode size
 * functions feed two places: upperStackHeightDp, which totals the stack above the collections, and
 * fixedSlots, which packs the same sizes into a PlayerFixedSlots. collectionsPresentation
 * subtracts that stack from the available height to choose how much of the collections area fits.
 * The offset functions walk a PlayerFixedSlots from the top down, so the hard-coded slot sizes in
 * upperStackHeightDp and fixedSlots must stay equal or the fit check and the offsets disagree.
 */
package net.torlazo.radio.ui

internal object PlayerLayoutLogic {

    /**
     * Upper bounds are exclusive: a height of exactly 560 dp is Normal and exactly 720 dp is Tall.
     */
    const val COMPACT_MAX_DP = 560
    const val NORMAL_MAX_DP = 720

    const val MAX_RECENTS_VISIBLE = 8
    const val MAX_FAVORITES_VISIBLE = 12

    const val HEADER_HEIGHT_NORMAL_DP = 48
    const val HEADER_HEIGHT_COMPACT_DP = 48
    const val HEADER_HEIGHT_TALL_DP = 48
    const val HEADER_HEIGHT_BEFORE_NORMAL_DP = 42
    const val HEADER_HEIGHT_BEFORE_COMPACT_DP = 36

    const val VISUALIZER_HEIGHT_NORMAL_DP = 48
    const val VISUALIZER_HEIGHT_COMPACT_DP = 40
    const val VISUALIZER_HEIGHT_TALL_DP = 56

    const val TITLE_MAX_LINES = 1
    const val METADATA_MAX_LINES = 1
    const val TRACK_MAX_LINES = 1
    const val STATUS_MAX_LINES = 1

    const val CAST_ACTION_SLOT_DP = 48
    const val TITLE_SIDE_RESERVE_DP = 48

    const val COLLECTION_TOP_GAP_BEFORE_DP = 8
    const val COLLECTION_SELECTOR_DP = 36
    const val COLLECTION_CARDS_STRIP_DP = 100
    /**
     * Used as the row height for both BothRows and SingleRow, while SingleWithSelector rows use
     * COLLECTION_ROW_SINGLE_DP.
     */
    const val COLLECTION_ROW_BOTH_DP = 118
    const val COLLECTION_ROW_SINGLE_DP = 100
    const val COLLECTION_SECTION_GAP_DP = 10
    const val COLLECTION_SELECTOR_TO_CARDS_GAP_DP = 14
    const val COLLECTION_ARTWORK_TO_LABEL_GAP_DP = 7
    const val COLLECTION_ARTWORK_SIZE_DP = 48
    const val COLLECTION_CARD_PAD_DP = 6
    const val COLLECTION_CARD_WIDTH_DP = 80
    const val COLLECTION_TITLE_BLOCK_DP = 18
    const val COLLECTION_NAME_MAX_LINES = 1

    @Deprecated(
        message = "Use collectionTopGapDp(mode)",
        replaceWith = ReplaceWith("collectionTopGapDp(mode)")
    )
    /**
     * Always reports the Normal-mode gap of 10 dp, whatever mode the screen is in.
     */
    val COLLECTION_TOP_GAP_DP: Int
        get() = collectionTopGapDp(PlayerHeightMode.Normal)

    fun heightMode(availableHeightDp: Float, fontScale: Float = 1f): PlayerHeightMode {
        // Large fonts shrink the effective height so the layout drops to a smaller mode sooner.
        // The divisor is capped at 1.6, so 800 dp at font scale 2 becomes 500 dp (Compact), and
        // 700 dp at 1.2 becomes about 583 dp (Normal). Scales at or below 1 leave the height
        // unchanged.
        val effectiveHeight = if (fontScale > 1f) {
            availableHeightDp / fontScale.coerceAtMost(1.6f)
        } else {
            availableHeightDp
        }
        return when {
            effectiveHeight < COMPACT_MAX_DP -> PlayerHeightMode.Compact
            effectiveHeight < NORMAL_MAX_DP -> PlayerHeightMode.Normal
            else -> PlayerHeightMode.Tall
        }
    }

    /**
     * Compact: 118 dp, Normal: 152 dp, Tall: 172 dp.
     */
    fun artworkSizeDp(mode: PlayerHeightMode): Int = when (mode) {
        PlayerHeightMode.Compact -> 118
        PlayerHeightMode.Normal -> 152
        PlayerHeightMode.Tall -> 172
    }

    /** Compact 8, normal 10, tall 12 dp. */
    fun sectionGapDp(mode: PlayerHeightMode): Int = when (mode) {
        PlayerHeightMode.Compact -> 8
        PlayerHeightMode.Normal -> 10
        PlayerHeightMode.Tall -> 12
    }

    /**
     * The header-to-artwork, artwork-to-title and collection top gaps all resolve to the per-mode
     * section gap, so changing sectionGapDp moves all of them together.
     */
    fun verticalGapDp(mode: PlayerHeightMode): Int = sectionGapDp(mode)

    fun headerToArtworkGapDp(mode: PlayerHeightMode): Int = sectionGapDp(mode)

    fun headerHeightDp(mode: PlayerHeightMode): Int = when (mode) {
        PlayerHeightMode.Compact -> HEADER_HEIGHT_COMPACT_DP
        PlayerHeightMode.Normal -> HEADER_HEIGHT_NORMAL_DP
        PlayerHeightMode.Tall -> HEADER_HEIGHT_TALL_DP
    }

    /**
     * The transport row height is this value raised to at least 48 dp.
     */
    fun playButtonDp(mode: PlayerHeightMode): Int = when (mode) {
        PlayerHeightMode.Compact -> 72
        PlayerHeightMode.Normal, PlayerHeightMode.Tall -> 80
    }

    fun visualizerHeightDp(mode: PlayerHeightMode): Int = when (mode) {
        PlayerHeightMode.Compact -> VISUALIZER_HEIGHT_COMPACT_DP
        PlayerHeightMode.Normal -> VISUALIZER_HEIGHT_NORMAL_DP
        PlayerHeightMode.Tall -> VISUALIZER_HEIGHT_TALL_DP
    }

    fun collectionTopGapDp(mode: PlayerHeightMode): Int = sectionGapDp(mode)

    fun collectionSelectorToCardsGapDp(mode: PlayerHeightMode): Int = when (mode) {
        // Compact tightens this gap to 12 dp, and other modes use the 14 dp constant.
        PlayerHeightMode.Compact -> 12
        else -> COLLECTION_SELECTOR_TO_CARDS_GAP_DP
    }

    fun collectionArtworkToLabelGapDp(mode: PlayerHeightMode): Int = when (mode) {
        PlayerHeightMode.Compact -> 6
        else -> COLLECTION_ARTWORK_TO_LABEL_GAP_DP
    }

    /**
     * Sums every slot from the header down to the volume row, matching fixedSlots slot for slot.
     * Normal without the visualizer gives 48 header + 10 + 152 artwork + 10 + 48 title + 20
     * metadata + 20 track + 26 status + 36 error action + 10 + 80 transport + 10 + 48 volume =
     * 518. The same sum is 448 in Compact and 546 in Tall.
     */
    fun upperStackHeightDp(mode: PlayerHeightMode, visualizerEnabled: Boolean = false): Int {
        val compact = mode == PlayerHeightMode.Compact
        val vGap = verticalGapDp(mode)
        val sectionGap = sectionGapDp(mode)
        var h = 0
        h += headerHeightDp(mode)
        h += headerToArtworkGapDp(mode)
        h += artworkSizeDp(mode)
        h += vGap
        h += 48
        // Compact drops the metadata slot entirely.
        h += if (compact) 0 else 20
        h += 20
        h += 26
        h += 36
        // The visualizer adds its own leading gap plus its height, for example 10 + 48 = 58 dp in
        // Normal.
        if (visualizerEnabled) {
            h += sectionGap
            h += visualizerHeightDp(mode)
        }
        h += sectionGap
        h += playButtonDp(mode).coerceAtLeast(48)
        h += sectionGap
        h += 48
        return h
    }

    /**
     * Picks the richest collections layout that fits below the upper stack;
     * both rows are never used in compact mode.
     */
    fun collectionsPresentation(
        mode: PlayerHeightMode,
        availableHeightDp: Float,
        visualizerEnabled: Boolean = false
    ): PlayerCollectionsPresentation {
        // In Normal at 700 dp, 700 - 518 - 10 leaves 172 dp. That is below BothRows' 246 but above
        // SingleWithSelector's 150, so SingleWithSelector is chosen. In Tall at 820 dp, 262 is
        // left, which gets BothRows. In Compact at 540 dp, 84 is left, which gets Hidden.
        val stackHeight = upperStackHeightDp(mode, visualizerEnabled)
        val topGap = collectionTopGapDp(mode)
        // The height is used as given, without the font-scale adjustment heightMode applies. A
        // negative remainder simply falls through to Hidden.
        val remaining = availableHeightDp - stackHeight - topGap
        val bothHeight = collectionsSlotHeightDp(PlayerCollectionsPresentation.BothRows, mode)
        val singleWithSelectorHeight = collectionsSlotHeightDp(
            PlayerCollectionsPresentation.SingleWithSelector,
            mode
        )
        val singleHeight = collectionsSlotHeightDp(PlayerCollectionsPresentation.SingleRow, mode)
        // Cases are checked from the largest need to the smallest, so the first fit is the richest
        // layout.
        return when {
            remaining >= bothHeight && mode != PlayerHeightMode.Compact -> {
                PlayerCollectionsPresentation.BothRows
            }
            remaining >= singleWithSelectorHeight -> PlayerCollectionsPresentation.SingleWithSelector
            remaining >= singleHeight -> PlayerCollectionsPresentation.SingleRow
            else -> PlayerCollectionsPresentation.Hidden
        }
    }

    fun collectionsSlotHeightDp(
        presentation: PlayerCollectionsPresentation,
        mode: PlayerHeightMode = PlayerHeightMode.Normal
    ): Int = when (presentation) {
        // Two rows with a gap between them: 118 + 10 + 118 = 246 dp.
        PlayerCollectionsPresentation.BothRows -> COLLECTION_ROW_BOTH_DP + COLLECTION_SECTION_GAP_DP +
            COLLECTION_ROW_BOTH_DP
        // 14 + 36 + 100 = 150 dp in Normal and Tall, and 12 + 36 + 100 = 148 dp in Compact.
        PlayerCollectionsPresentation.SingleWithSelector -> collectionSelectorToCardsGapDp(mode) +
            COLLECTION_SELECTOR_DP + COLLECTION_CARDS_STRIP_DP
        // A single row with no selector, 118 dp.
        PlayerCollectionsPresentation.SingleRow -> COLLECTION_ROW_BOTH_DP
        PlayerCollectionsPresentation.Hidden -> 0
    }

    fun collectionRowHeightDp(presentation: PlayerCollectionsPresentation): Int = when (presentation) {
        PlayerCollectionsPresentation.BothRows -> COLLECTION_ROW_BOTH_DP
        PlayerCollectionsPresentation.SingleWithSelector -> COLLECTION_ROW_SINGLE_DP
        PlayerCollectionsPresentation.SingleRow -> COLLECTION_ROW_BOTH_DP
        PlayerCollectionsPresentation.Hidden -> 0
    }

    fun fixedSlots(
        mode: PlayerHeightMode,
        availableHeightDp: Float,
        @Suppress("UNUSED_PARAMETER") recentCount: Int = 0,
        @Suppress("UNUSED_PARAMETER") favoriteCount: Int = 0,
        visualizerEnabled: Boolean = false
    ): PlayerFixedSlots {
        // The presentation is computed once and drives both the collections slot height and the
        // row height, so the two stay consistent.
        val presentation = collectionsPresentation(mode, availableHeightDp, visualizerEnabled)
        val compact = mode == PlayerHeightMode.Compact
        // Slot values repeat the literals in upperStackHeightDp. When the visualizer is off, its
        // height and top gap are zeroed rather than left out.
        return PlayerFixedSlots(
            mode = mode,
            artworkSizeDp = artworkSizeDp(mode),
            verticalGapDp = verticalGapDp(mode),
            headerToArtworkGapDp = headerToArtworkGapDp(mode),
            playButtonDp = playButtonDp(mode),
            headerHeightDp = headerHeightDp(mode),
            titleSlotHeightDp = 48,
            metadataSlotHeightDp = if (compact) 0 else 20,
            trackSlotHeightDp = 20,
            statusSlotHeightDp = 26,
            errorActionSlotHeightDp = 36,
            transportRowHeightDp = playButtonDp(mode).coerceAtLeast(48),
            volumeSlotHeightDp = 48,
            collectionTopGapDp = collectionTopGapDp(mode),
            collectionSelectorToCardsGapDp = collectionSelectorToCardsGapDp(mode),
            collectionArtworkToLabelGapDp = collectionArtworkToLabelGapDp(mode),
            collectionsSlotHeightDp = collectionsSlotHeightDp(presentation, mode),
            collectionsPresentation = presentation,
            collectionRowHeightDp = collectionRowHeightDp(presentation),
            titleSideReserveDp = TITLE_SIDE_RESERVE_DP,
            visualizerSlotHeightDp = if (visualizerEnabled) visualizerHeightDp(mode) else 0,
            visualizerTopGapDp = if (visualizerEnabled) sectionGapDp(mode) else 0,
            sectionGapDp = sectionGapDp(mode)
        )
    }

    /**
     * Title is centered on the full width.
     */
    fun titleCenterX(totalWidthPx: Float): Float = totalWidthPx / 2f

    /**
     * Title text may use full track width bounded by action slots.
     */
    fun titleContentMaxWidthPx(totalWidthPx: Float, sideReservePx: Float): Float =
        (totalWidthPx - sideReservePx * 2).coerceAtLeast(0f)

    /**
     * Stable outer structure: slot heights determined by mode + capacity only,
     * not by live playback text.
     */
    fun slotsStableAcrossPlaybackStates(
        mode: PlayerHeightMode,
        availableHeightDp: Float,
        recentCount: Int = 0,
        favoriteCount: Int = 0
    ): Boolean {
        // Builds the slots twice, with counts raised by 3 and 2, and compares the structural
        // fields. It also requires the status, title and artwork slots to be non-empty.
        val idle = fixedSlots(mode, availableHeightDp, recentCount, favoriteCount)
        val playing = fixedSlots(mode, availableHeightDp, recentCount + 3, favoriteCount + 2)
        return idle.headerHeightDp == playing.headerHeightDp &&
            idle.artworkSizeDp == playing.artworkSizeDp &&
            idle.titleSlotHeightDp == playing.titleSlotHeightDp &&
            idle.statusSlotHeightDp == playing.statusSlotHeightDp &&
            idle.transportRowHeightDp == playing.transportRowHeightDp &&
            idle.volumeSlotHeightDp == playing.volumeSlotHeightDp &&
            idle.collectionTopGapDp == playing.collectionTopGapDp &&
            idle.collectionsSlotHeightDp == playing.collectionsSlotHeightDp &&
            idle.collectionsPresentation == playing.collectionsPresentation &&
            idle.visualizerSlotHeightDp == playing.visualizerSlotHeightDp &&
            idle.statusSlotHeightDp > 0 &&
            idle.titleSlotHeightDp > 0 &&
            idle.artworkSizeDp > 0
    }

    /**
     * Narrow structural job for transport: absolute top offset in the fixed stack.
     */
    fun transportTopOffsetDp(slots: PlayerFixedSlots): Int {
        // Normal without the visualizer gives 48 + 10 + 152 + 10 + 48 + 20 + 20 + 26 + 36 + 10 =
        // 380 dp. That is the upper stack total minus the transport row, its trailing gap and the
        // volume row.
        var y = slots.headerHeightDp
        y += slots.headerToArtworkGapDp
        y += slots.artworkSizeDp
        y += slots.verticalGapDp
        y += slots.titleSlotHeightDp
        y += slots.metadataSlotHeightDp
        y += slots.trackSlotHeightDp
        y += slots.statusSlotHeightDp
        y += slots.errorActionSlotHeightDp
        // Follows the slots' own visibility flag, so the visualizer gap and height count only when
        // that flag says the slot is shown.
        if (slots.showVisualizerSlot) {
            y += slots.visualizerTopGapDp
            y += slots.visualizerSlotHeightDp
        }
        y += slots.sectionGapDp
        return y
    }

    /**
     * Ends where the title slot starts, 220 dp in Normal.
     */
    fun titleTopOffsetDp(slots: PlayerFixedSlots): Int {
        var y = slots.headerHeightDp
        y += slots.headerToArtworkGapDp
        y += slots.artworkSizeDp
        y += slots.verticalGapDp
        return y
    }

    fun collectionsTopOffsetDp(slots: PlayerFixedSlots): Int {
        // Continues from the transport offset: 380 + 80 + 10 + 48 = 518 dp in Normal. The 10 dp
        // top gap is added when the collections slot is shown, matching collectionsPresentation's
        // stack height plus top gap.
        var y = transportTopOffsetDp(slots)
        y += slots.transportRowHeightDp
        y += slots.sectionGapDp
        y += slots.volumeSlotHeightDp
        if (slots.showCollectionsSlot) {
            y += slots.collectionTopGapDp
        }
        return y
    }

    @Deprecated(
        message = "Replaced by collectionsPresentation; the 600dp gate is removed"
    )
    /**
     * Passes no visualizer flag, so the fit check assumes the visualizer is off.
     */
    fun showRecentsCarousel(mode: PlayerHeightMode, availableHeightDp: Float, recentCount: Int): Boolean {
        // A count of zero or less never shows the carousel, whatever space is left.
        if (recentCount <= 0) return false
        return collectionsPresentation(mode, availableHeightDp) != PlayerCollectionsPresentation.Hidden
    }
}
