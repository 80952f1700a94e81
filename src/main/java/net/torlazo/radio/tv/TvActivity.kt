package net.torlazo.radio.tv

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import net.torlazo.radio.appContainer
import net.torlazo.radio.tv.home.TvHomeSyncScheduler
import net.torlazo.radio.tv.ui.RadioPlayerTvApp
import net.torlazo.radio.tv.ui.RadioPlayerTvTheme
import net.torlazo.radio.ui.AppLanguageOption
import net.torlazo.radio.ui.RadioPlayerViewModel

class TvActivity : AppCompatActivity() {
    /**
     * viewModels builds this lazily, so the factory reads the container on first access, and the
     * instance survives configuration changes.
     */
    private val viewModel: RadioPlayerViewModel by viewModels {
        val container = appContainer
        RadioPlayerViewModel.Factory(
            container.stationRepository,
            container.userPreferencesRepository,
            container.playbackController,
            container.sleepTimerManager,
            container.wakeAlarmCoordinator,
            container.audioVisualizerEngine,
            container.recentlyPlayedRepository,
            container.listeningHistoryRepository,
            container.stationHealthRepository,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A failed lookup or a null version name becomes an empty string rather than an exception.
        val versionName = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: ""

        handleDeepLinkIntent(intent)
        TvHomeSyncScheduler.schedule(applicationContext, "tv_startup")

        lifecycleScope.launch {
            // Collection runs only while the activity is started and resumes on each return to
            // that state.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.tvHomeDeepLink.collect { deepLinkState ->
                    if (deepLinkState is RadioPlayerViewModel.TvHomeDeepLinkState.Unavailable) {
                        TvHomeSyncScheduler.schedule(applicationContext, "deep_link_unknown_station")
                    }
                }
            }
        }

        setContent {
            RadioPlayerTvTheme {
                RadioPlayerTvApp(
                    viewModel,
                    versionName,
                    ::cycleLanguage,
                    { finish() },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this one instead of the
        // launch intent.
        setIntent(intent)
        handleDeepLinkIntent(intent)
    }

    private fun handleDeepLinkIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val dataUri = intent.data?.toString() ?: return
        if (!dataUri.startsWith("radioplayer://")) return
        viewModel.onTvHomeDeepLink(dataUri)
    }

    private fun cycleLanguage() {
        val current = AppLanguageOption.fromLocaleTags(
            AppCompatDelegate.getApplicationLocales().toLanguageTags(),
        )
        // Fixed rotation: System to English to Slovenian and back to System.
        val next = when (current) {
            AppLanguageOption.System -> AppLanguageOption.English
            AppLanguageOption.English -> AppLanguageOption.Slovenian
            AppLanguageOption.Slovenian -> AppLanguageOption.System
        }
        // A null tag maps to the empty locale list, which AppCompat treats as following the system
        // language.
        AppCompatDelegate.setApplicationLocales(
            next.localeTag
                ?.let(LocaleListCompat::forLanguageTags)
                ?: LocaleListCompat.getEmptyLocaleList(),
        )
    }
}
