package net.torlazo.radio.tv

/**
 * Action chosen for a key press in the TV Ambient UI.
 */
enum class AmbientKeyAction {
    RevealAndFocusPlay,
    ResetTimerAndPass,
    PresetPrev,
    PresetNext,
    IntensityUp,
    IntensityDown,
    SelectKey,
    Swallow,
    MediaAction,
    Exit,
    PassThrough,
}
