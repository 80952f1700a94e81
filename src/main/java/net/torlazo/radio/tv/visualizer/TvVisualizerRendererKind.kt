/*
 * Lists the two rendering back ends a visualizer preset can name.
 */
package net.torlazo.radio.tv.visualizer

enum class TvVisualizerRendererKind {
    Canvas,
    OpenGl
}
