/*
 * Marks frames from update as Active, and from decayToIdle or the idle frame as Idle.
 */
package net.torlazo.radio.visualizer

enum class VisualizerMode {
    Idle,
    Active
}
