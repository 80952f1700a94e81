/*
 * Lists the TV settings rows and how they are arranged. visibleOnTv returns the rows in one flat
 * order and includes VisualizerToggle only when the visualizer is available. groupedOnTv splits
 * the same rows into General, Visualizer and About sections built from generalRows, visualizerRows
 * and aboutRows.
 */
package net.torlazo.radio.tv

enum class TvSetting {
    Language,
    VisualizerToggle,
    SleepTimer,
    CatalogRefresh,
    StationCountries,
    PersonalizeHome,
    ResetListeningProfile,
    TvHomeChannel,
    ResetHiddenHomeRecs,
    NumberPresets,
    AmbientAutoStart,
    VisualizerPreset,
    VisualizerMode,
    VisualizerAutoChange,
    VisualizerAutomationPool,
    VisualizerIntensity,
    VisualizerInfo,
    About,
    Help,
    Privacy,
    RateApp,
    AppVersion,
    ;

    companion object {
        /**
         * This order equals the three groupedOnTv sections joined end to end, so a new row must go
         * in the same spot in both places. Only VisualizerToggle depends on the flag; the other
         * visualizer rows are always added.
         */
        fun visibleOnTv(visualizerAvailableOnTv: Boolean): List<TvSetting> = buildList {
            add(Language)
            if (visualizerAvailableOnTv) add(VisualizerToggle)
            add(SleepTimer)
            add(CatalogRefresh)
            add(StationCountries)
            add(PersonalizeHome)
            add(ResetListeningProfile)
            add(TvHomeChannel)
            add(ResetHiddenHomeRecs)
            add(NumberPresets)
            add(AmbientAutoStart)
            add(VisualizerPreset)
            add(VisualizerMode)
            add(VisualizerAutoChange)
            add(VisualizerAutomationPool)
            add(VisualizerIntensity)
            add(VisualizerInfo)
            add(About)
            add(Help)
            add(Privacy)
            add(RateApp)
            add(AppVersion)
        }

        fun generalRows(): List<TvSetting> = listOf(
            Language,
            SleepTimer,
            CatalogRefresh,
            StationCountries,
            PersonalizeHome,
            ResetListeningProfile,
            TvHomeChannel,
            ResetHiddenHomeRecs,
            NumberPresets,
        )

        fun visualizerRows(): List<TvSetting> = listOf(
            AmbientAutoStart,
            VisualizerPreset,
            VisualizerMode,
            VisualizerAutoChange,
            VisualizerAutomationPool,
            VisualizerIntensity,
            VisualizerInfo,
        )

        fun aboutRows(): List<TvSetting> = listOf(
            About,
            Help,
            Privacy,
            RateApp,
            AppVersion,
        )

        /**
         * With the flag on, drop(1) removes Language so it can be re-added ahead of
         * VisualizerToggle. For example, General becomes Language, VisualizerToggle, SleepTimer
         * and so on, ten rows instead of nine.
         */
        fun groupedOnTv(
            visualizerAvailableOnTv: Boolean = false,
        ): Map<TvSettingsGroup, List<TvSetting>> = linkedMapOf(
            TvSettingsGroup.General to generalRows().let { rows ->
                if (visualizerAvailableOnTv) listOf(Language, VisualizerToggle) + rows.drop(1) else rows
            },
            TvSettingsGroup.Visualizer to visualizerRows(),
            TvSettingsGroup.About to aboutRows(),
        )
    }
}
