/*
 * Turns the plain numbers in TvFocusMath into Dp focus visuals and applies them through a modifier
 * that makes an element selectable by remote, keyboard, hover or pointer. Focus from
 * onFocusChanged and hover from a shared interaction source combine into one active flag, gated by
 * enabled. That flag drives two 120 ms animations, for shadow elevation and border width, and sets
 * the border's alpha. Select keys fire onClick on key-up, and selectable handles clicks with the
 * same callback.
 */
package net.torlazo.radio.tv.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import net.torlazo.radio.tv.TvFocusMath

/** Focus visuals in Dp, from the values of [TvFocusMath]. */
internal object TvFocus {
    /**
     * Each value is the matching TvFocusMath number converted with .dp, so the sizes are tuned in
     * TvFocusMath.
     */
    val FOCUSED_ELEVATION = TvFocusMath.FOCUSED_ELEVATION_DP.dp
    val UNFOCUSED_ELEVATION = TvFocusMath.UNFOCUSED_ELEVATION_DP.dp
    val FOCUSED_OUTLINE_WIDTH = TvFocusMath.FOCUSED_OUTLINE_WIDTH_DP.dp
    val UNFOCUSED_OUTLINE_WIDTH = TvFocusMath.UNFOCUSED_OUTLINE_WIDTH_DP.dp
}

/** Keys that activate the focused item on a remote or keyboard. */
internal val SelectKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

/**
 * Each call site keeps its own remembered focus, hover and animation state, so every element
 * highlights on its own.
 */
@Composable
internal fun Modifier.tvSelectable(
    accent: Color,
    selected: Boolean = false,
    enabled: Boolean = true,
    shape: RoundedCornerShape = RoundedCornerShape(16.dp),
    role: Role = Role.Button,
    onClick: () -> Unit
): Modifier {
    // Set by onFocusChanged below to true when this element or any descendant holds focus, so the
    // highlight stays while focus sits inside it.
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // The same source is passed to hoverable and selectable, so the hover events from hoverable
    // show up in this state.
    val hovered by interactionSource.collectIsHoveredAsState()
    // A disabled item never looks active, even when it is focused or hovered.
    val active = (focused || hovered) && enabled

    // When active flips, the animation runs from its current value toward the new target, so
    // losing focus mid-animation reverses smoothly.
    val elevation by animateDpAsState(
        targetValue = if (active) TvFocus.FOCUSED_ELEVATION else TvFocus.UNFOCUSED_ELEVATION,
        animationSpec = tween(120),
        label = "tvFocusElevation"
    )
    val outlineWidth by animateDpAsState(
        targetValue = if (active) TvFocus.FOCUSED_OUTLINE_WIDTH else TvFocus.UNFOCUSED_OUTLINE_WIDTH,
        animationSpec = tween(120),
        label = "tvFocusOutlineWidth"
    )

    // Keyed on enabled and onClick so the handler never acts on an old flag or callback.
    val activate = remember(enabled, onClick) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyUp && enabled && event.key in SelectKeys) {
                // Only key-up triggers, so the key-down event is not consumed and falls through.
                onClick()
                // Returning true consumes the key-up, so no later handler acts on it again.
                true
            } else false
        }
    }

    // The shadow is applied first with clip = false, so the content and border are not clipped to
    // the shape. The border comes last and is drawn over the content.
    return this
        .shadow(elevation = elevation, shape = shape, clip = false)
        .onFocusChanged { focused = it.isFocused || it.hasFocus }
        .onKeyEvent(activate)
        .hoverable(interactionSource = interactionSource, enabled = enabled)
        .selectable(
            selected = selected,
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = role,
            onClick = onClick
        )
        .border(
            width = outlineWidth,
            color = accent.copy(alpha = TvFocusMath.outlineAlphaFor(active)),
            shape = shape
        )
}
