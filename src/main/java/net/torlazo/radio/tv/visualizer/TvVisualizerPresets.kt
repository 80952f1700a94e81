/*
 * Defines a fixed catalog of TV visualizer presets, each pairing a string id with a display-name
 * resource and a renderer kind, and gathers them in one ordered list. All lookups scan that list:
 * byId resolves a stored id and falls back to the default preset for null or unknown ids, and next
 * steps through the list order with wraparound. The default preset is found from DEFAULT_ID on
 * each access, so DEFAULT_ID has to match the id of a preset in the list.
 */
package net.torlazo.radio.tv.visualizer

import net.torlazo.radio.R

object TvVisualizerPresets {

    const val NEON_SPECTRUM = "neon_spectrum"
    const val DEFAULT_ID = NEON_SPECTRUM

    /**
     * In this list requiresOpenGl is true exactly for the OpenGl presets.
     */
    val NEON = TvVisualizerPreset(
        id = NEON_SPECTRUM,
        displayNameRes = R.string.tv_viz_preset_neon,
        rendererKind = TvVisualizerRendererKind.Canvas,
        requiresOpenGl = false
    )

    const val AURORA_FLOW = "aurora_flow"
    val AURORA = TvVisualizerPreset(
        id = AURORA_FLOW,
        displayNameRes = R.string.tv_viz_preset_aurora,
        rendererKind = TvVisualizerRendererKind.OpenGl,
        requiresOpenGl = true
    )

    const val LOGO_REACTOR = "logo_reactor"
    val LOGO = TvVisualizerPreset(
        id = LOGO_REACTOR,
        displayNameRes = R.string.tv_viz_preset_logo,
        rendererKind = TvVisualizerRendererKind.Canvas,
        requiresOpenGl = false
    )

    const val BASS_TUNNEL = "bass_tunnel"
    val BASS_TUNNEL_PRESET = TvVisualizerPreset(
        id = BASS_TUNNEL,
        displayNameRes = R.string.tv_viz_preset_bass_tunnel,
        rendererKind = TvVisualizerRendererKind.OpenGl,
        requiresOpenGl = true
    )

    const val PARTICLE_GALAXY = "particle_galaxy"
    val PARTICLE_GALAXY_PRESET = TvVisualizerPreset(
        id = PARTICLE_GALAXY,
        displayNameRes = R.string.tv_viz_preset_particle_galaxy,
        rendererKind = TvVisualizerRendererKind.Canvas,
        requiresOpenGl = false
    )

    const val RETRO_SCOPE = "retro_scope"
    val RETRO_SCOPE_PRESET = TvVisualizerPreset(
        id = RETRO_SCOPE,
        displayNameRes = R.string.tv_viz_preset_retro_scope,
        rendererKind = TvVisualizerRendererKind.Canvas,
        requiresOpenGl = false
    )

    const val KALEIDO_PULSE = "kaleido_pulse"
    val KALEIDO_PULSE_PRESET = TvVisualizerPreset(
        id = KALEIDO_PULSE,
        displayNameRes = R.string.tv_viz_preset_kaleido_pulse,
        rendererKind = TvVisualizerRendererKind.OpenGl,
        requiresOpenGl = true
    )

    const val LIQUID_PLASMA = "liquid_plasma"
    val LIQUID_PLASMA_PRESET = TvVisualizerPreset(
        id = LIQUID_PLASMA,
        displayNameRes = R.string.tv_viz_preset_liquid_plasma,
        rendererKind = TvVisualizerRendererKind.OpenGl,
        requiresOpenGl = true
    )

    const val INFINITE_GRID = "infinite_grid"
    val INFINITE_GRID_PRESET = TvVisualizerPreset(
        id = INFINITE_GRID,
        displayNameRes = R.string.tv_viz_preset_infinite_grid,
        rendererKind = TvVisualizerRendererKind.Canvas,
        requiresOpenGl = false
    )

    const val SOLAR_FLARE = "solar_flare"
    val SOLAR_FLARE_PRESET = TvVisualizerPreset(
        id = SOLAR_FLARE,
        displayNameRes = R.string.tv_viz_preset_solar_flare,
        rendererKind = TvVisualizerRendererKind.OpenGl,
        requiresOpenGl = true
    )

    const val DEEP_SPACE = "deep_space"
    val DEEP_SPACE_PRESET = TvVisualizerPreset(
        id = DEEP_SPACE,
        displayNameRes = R.string.tv_viz_preset_deep_space,
        rendererKind = TvVisualizerRendererKind.Canvas,
        requiresOpenGl = false
    )

    const val AMBILIGHT_FLOW = "ambilight_flow"
    val AMBILIGHT_FLOW_PRESET = TvVisualizerPreset(
        id = AMBILIGHT_FLOW,
        displayNameRes = R.string.tv_viz_preset_ambilight_flow,
        rendererKind = TvVisualizerRendererKind.OpenGl,
        requiresOpenGl = true
    )

    const val AMBILIGHT_BEAT = "ambilight_beat"
    val AMBILIGHT_BEAT_PRESET = TvVisualizerPreset(
        id = AMBILIGHT_BEAT,
        displayNameRes = R.string.tv_viz_preset_ambilight_beat,
        rendererKind = TvVisualizerRendererKind.OpenGl,
        requiresOpenGl = true
    )

    /**
     * The order here sets the cycle used by next, and since lookups take the first match, ids must
     * stay unique. The list holds 13 presets: 6 Canvas and 7 OpenGl.
     */
    val all: List<TvVisualizerPreset> = listOf(
        NEON,
        AURORA,
        LOGO,
        BASS_TUNNEL_PRESET,
        PARTICLE_GALAXY_PRESET,
        RETRO_SCOPE_PRESET,
        KALEIDO_PULSE_PRESET,
        LIQUID_PLASMA_PRESET,
        INFINITE_GRID_PRESET,
        SOLAR_FLARE_PRESET,
        DEEP_SPACE_PRESET,
        AMBILIGHT_FLOW_PRESET,
        AMBILIGHT_BEAT_PRESET
    )

    /**
     * This is a linear scan on every access, not a cached value. first throws if no preset carries
     * DEFAULT_ID.
     */
    val default: TvVisualizerPreset
        get() = all.first { it.id == DEFAULT_ID }

    /**
     * Null, empty or unrecognized ids all yield default, so callers always get a preset. For
     * example, byId("unknown") returns NEON.
     */
    fun byId(id: String?): TvVisualizerPreset = all.firstOrNull { it.id == id } ?: default

    fun next(id: String?): TvVisualizerPreset {
        // An unknown or null id is treated as if the default were current, so next(null) returns
        // the entry after NEON, which is AURORA.
        val index = all.indexOfFirst { it.id == id }.let { if (it < 0) all.indexOf(default) else it }
        // The modulo wraps the last entry back to the first. From AMBILIGHT_BEAT at index 12, (12
        // + 1) % 13 = 0 gives NEON.
        return all[(index + 1) % all.size]
    }
}
