package net.torlazo.radio.tv.visualizer

import androidx.annotation.StringRes

/**
 * One selectable TV visualization preset — a single, kind-agnostic
 * catalog entry.
 *
 * Visual identity (id/name) is separate from renderer identity
 * (`rendererKind`): each visual id owns its `rendererKind`.
 *
 * `requiresOpenGl` is the availability predicate: when false the preset
 * is always available; when true it needs a usable GLES 2 context
 * (see `TvVisualizerCapabilities.openGlEs2Supported`).
 */
data class TvVisualizerPreset(
    val id: String,
    @StringRes val displayNameRes: Int,
    val rendererKind: TvVisualizerRendererKind,
    val requiresOpenGl: Boolean,
)
