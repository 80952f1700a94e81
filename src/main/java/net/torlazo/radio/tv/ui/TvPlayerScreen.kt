package net.torlazo.radio.tv.ui

import androidx.compose.ui.unit.dp

/**
 * The two column weights are equal, so artwork and info columns get the same share of space.
 */
private const val ARTWORK_COLUMN_WEIGHT = 0.5f
private const val INFO_COLUMN_WEIGHT     = 0.5f
/**
 * Every compact value shown is no larger than its full-size counterpart, so the compact layout
 * only shrinks things.
 */
private val ARTWORK_FRAME_MAX               = 208.dp
private val ARTWORK_FRAME_COMPACT           = 192.dp
private val ARTWORK_INSET_TOTAL             = 24.dp
private val PRIMARY_BUTTON_SIZE_MAX         = 84.dp
private val PRIMARY_BUTTON_SIZE_COMPACT     = 78.dp
private val SECONDARY_BUTTON_SIZE_MAX       = 60.dp
private val SECONDARY_BUTTON_SIZE_COMPACT   = 58.dp
private val CONTROL_ROW_GAP                 = 14.dp
private val CONTENT_GAP_MAX                 = 24.dp
private val CONTENT_GAP_COMPACT             = 20.dp
private val HERO_MAX_WIDTH                  = 1040.dp
private val INFO_COLUMN_MAX_WIDTH           = 520.dp
private val CONTENT_HORIZONTAL_PADDING      = 20.dp
/**
 * Visualizer height is a range per layout, 78–82 dp full-size and 60–66 dp compact; keep each
 * minimum at or below its maximum.
 */
private val VISUALIZER_HEIGHT_MIN           = 78.dp
private val VISUALIZER_HEIGHT_MAX           = 82.dp
private val VISUALIZER_HEIGHT_MIN_COMPACT   = 60.dp
private val VISUALIZER_HEIGHT_MAX_COMPACT   = 66.dp
private val VISUALIZER_HORIZONTAL_PADDING     = 20.dp
private val VISUALIZER_HORIZONTAL_PADDING_COMPACT = 16.dp
private val PLAYER_CONTENT_TOP_OFFSET       = 7.dp
private val PLAYER_CONTENT_TOP_OFFSET_COMPACT = 6.dp
private val PLAYER_CONTENT_VERTICAL_RESERVE = 12.dp
private val PLAYER_CONTENT_VERTICAL_RESERVE_COMPACT = 8.dp
// Screens below this size use the compact layout values.
private val COMPACT_SCREEN_BELOW            = 520.dp
