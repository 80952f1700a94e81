package net.torlazo.radio.tv.visualizer

/** How [TvVisualizerHost] blends the outgoing/incoming theme when the active id changes. */
internal enum class TransitionKind { CROSSFADE, DARK_FADE }
