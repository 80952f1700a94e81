package net.torlazo.radio.tv

/** Settings screens on TV; [forInfoRow] maps info rows to their screen (no Compose). */
enum class TvSettingsDestination {
    List,
    About,
    Help,
    Privacy,
    VisualizerPool,
    Visualizer,
    AboutGroup,
    StationCountries,
    ;

    companion object {
        /**
         * Only About, Help and Privacy open their own screen, and every other setting returns
         * null.
         */
        fun forInfoRow(setting: TvSetting): TvSettingsDestination? = when (setting) {
            TvSetting.About -> About
            TvSetting.Help -> Help
            TvSetting.Privacy -> Privacy
            else -> null
        }
    }
}
