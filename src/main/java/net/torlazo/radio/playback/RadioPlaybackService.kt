package net.torlazo.radio.playback

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.cast.RemoteCastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.android.gms.cast.MediaQueueItem
import java.lang.reflect.Proxy
import java.time.ZoneId
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import net.torlazo.radio.R
import net.torlazo.radio.appContainer
import net.torlazo.radio.auto.AutoMediaIds
import net.torlazo.radio.auto.AutoMediaLibrary
import net.torlazo.radio.auto.RadioMediaLibraryCallback
import net.torlazo.radio.cast.CastMediaPolicy
import net.torlazo.radio.data.ArtworkUrlPolicy
import net.torlazo.radio.data.CountryDisplayNames
import net.torlazo.radio.data.StationBrowseLogic
import net.torlazo.radio.data.country.StationCountryScope
import net.torlazo.radio.data.model.StationEndpoints
import net.torlazo.radio.data.model.StationStreamEndpoint
import net.torlazo.radio.home.TimeContext
import net.torlazo.radio.home.profile.LocalListeningProfile
import net.torlazo.radio.home.recommend.HomeRecommendationEngine
import net.torlazo.radio.playback.nowplaying.NowPlayingSessionMetadata
import net.torlazo.radio.playback.recovery.PlaybackErrorDetails
import net.torlazo.radio.playback.recovery.RecoveryLog
import net.torlazo.radio.playback.recovery.SilenceWatchdog
import net.torlazo.radio.playback.recovery.StreamRecoveryController

class RadioPlaybackService : MediaLibraryService() {
    companion object {
        const val PLAYER_WAKE_MODE = C.WAKE_MODE_LOCAL
        private const val SESSION_ID = "radioplayer_session"
        private const val TAG = "RadioPlaybackService"
    }

    private val serviceJob = SupervisorJob()
    private val serviceScope = CoroutineScope(serviceJob + Dispatchers.Main.immediate)
    private var catalogInitJob: Job? = null

    private var localPlayer: ExoPlayer? = null
    private var castPlayer: CastPlayer? = null
    private var sessionPlayer: Player? = null
    private var mediaLibrarySession: MediaLibrarySession? = null
    private var libraryCallback: RadioMediaLibraryCallback? = null
    private val librarySnapshot = AtomicReference(AutoMediaLibrary.Snapshot())
    private var streamRecovery: StreamRecoveryController? = null
    private var networkMonitor: NetworkConnectivityMonitor? = null
    private var silenceWatchdog: SilenceWatchdog? = null

    override fun onCreate() {
        super.onCreate()
        val container = applicationContext.appContainer
        catalogInitJob = serviceScope.launch(Dispatchers.IO) {
            runCatching { container.stationRepository.initialize(true) }
        }
        val watchdog = SilenceWatchdog(
            scope = serviceScope,
            isPlaybackExpected = {
                val p = localPlayer
                p?.playWhenReady == true &&
                    p.playbackState != Player.STATE_IDLE &&
                    p.playbackState != Player.STATE_ENDED &&
                    isLocalPlaybackActive() &&
                    p.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE
            },
            onSilenceConfirmed = { streamRecovery?.onSilenceConfirmed() },
        )
        silenceWatchdog = watchdog
        val renderersFactory = VisualizerRenderersFactory(
            context = this,
            audioBufferSinks = listOf(
                container.audioVisualizerEngine.audioBufferSink,
                watchdog.audioBufferSink,
            ),
        )
        val loadErrorPolicy = DefaultLoadErrorHandlingPolicy()
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(OkHttpDataSource.Factory(container.sharedOkHttpClient))
            .setLoadErrorHandlingPolicy(loadErrorPolicy)
        val player = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(PLAYER_WAKE_MODE)
            .build()
        localPlayer = player

        val diagnostics = applicationContext.appContainer.playbackDiagnostics
        val recoveryController = StreamRecoveryController(
            serviceScope,
            {
                val p = localPlayer
                if (p != null && isLocalPlaybackActive()) {
                    // prepare() does nothing unless the player is idle: a stalled, silent or
                    // ended stream is stopped first, so the reload opens a new connection.
                    if (p.playbackState != Player.STATE_IDLE) p.stop()
                    p.prepare()
                    p.play()
                }
            },
            { isLocalPlaybackActive() },
            {
                val p = localPlayer
                p != null &&
                    p.playWhenReady &&
                    p.playbackState != Player.STATE_ENDED &&
                    isLocalPlaybackActive()
            },
            { localPlayer?.currentMediaItem?.mediaId },
            { (localPlayer?.playbackSuppressionReason ?: 0) != 0 },
            isOffline = { isDeviceOffline() },
            endpoints = { currentStationEndpoints() },
            currentEndpointId = { currentEndpointIdFromPlayer() },
            switchEndpoint = { switchToEndpoint(it) },
            log = { RecoveryLog.d(it) },
            diagnostics = diagnostics,
        )
        streamRecovery = recoveryController
        watchdog.start()
        networkMonitor = container.connectivityMonitor.also { monitor ->
            monitor.start {
                // Hand the network event to the recovery controller on the main thread.
                val mainExecutor = ContextCompat.getMainExecutor(applicationContext)
                mainExecutor.execute { streamRecovery?.onNetworkAvailable() }
            }
        }
        serviceScope.launch {
            recoveryController.status.collect { status ->
                applicationContext.appContainer.playbackRecoveryFeed.publish(status)
            }
        }
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                recoveryController.onMediaItemChanged(mediaItem?.mediaId)
            }

            override fun onPlayerError(error: PlaybackException) {
                if (!isLocalPlaybackActive()) return
                Log.w(TAG, "local player error code=${error.errorCode} msg=${error.message}")
                val parsed = PlaybackErrorDetails.fromCause(error.cause)
                recoveryController.onPlayerError(
                    errorCode = error.errorCode,
                    httpStatus = parsed?.status,
                    retryAfterMs = parsed?.retryAfterMs,
                    offline = isDeviceOffline(),
                )
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                recoveryController.onPlaybackStateChanged(
                    playbackState,
                    localPlayer?.playWhenReady == true,
                )
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                    if (playWhenReady) {
                        val state = localPlayer?.playbackState
                        if (state == Player.STATE_IDLE ||
                            state == Player.STATE_ENDED
                        ) {
                            recoveryController.onUserPlayOrRetry()
                        }
                    } else {
                        recoveryController.onUserPauseIntent()
                    }
                }
                recoveryController.onPlaybackStateChanged(
                    localPlayer?.playbackState ?: Player.STATE_IDLE,
                    playWhenReady,
                )
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                recoveryController.onIsPlayingChanged(isPlaying)
            }

            override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                recoveryController.onPlaybackSuppressed(playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE)
            }

            override fun onMetadata(metadata: Metadata) {
                // The item's own metadata outranks stream metadata in the player's mediaMetadata,
                // and the session takes metadata from the player's events: so the ICY
                // StreamTitle is put on the item, as the session metadata made from it.
                val icyTitle = (0 until metadata.length()).map { metadata[it] }
                    .filterIsInstance<IcyInfo>().lastOrNull()?.title ?: return
                val p = localPlayer ?: return
                // An event of the previous stream still on its way when the station changed arrives
                // while the new item loads: only a ready player's item takes the title.
                if (p.playbackState != Player.STATE_READY) return
                val item = p.currentMediaItem ?: return
                val station = librarySnapshot.get().byId[item.mediaId]
                val base = (station?.let { StationMediaFactory.toMediaItem(it, CAR_FALLBACK_ARTWORK_URI).mediaMetadata }
                    ?: item.mediaMetadata).buildUpon().setDisplayTitle(icyTitle).build()
                val withTrack = NowPlayingSessionMetadata.enrich(base, station?.name, station?.country ?: station?.countryCode)
                if (withTrack == item.mediaMetadata) return
                p.replaceMediaItem(p.currentMediaItemIndex, item.buildUpon().setMediaMetadata(withTrack).build())
            }
        })
        val cast = CastPlayer.Builder(this)
            .setLocalPlayer(player)
            .setRemotePlayer(RemoteCastPlayer.Builder(this).setMediaItemConverter(castMediaItemConverter).build())
            .setTransferCallback { from, to ->
                mediaLibrarySession?.setPlaybackException(null)
                // A refused station stops the transfer at the converter; the switch to the
                // receiver still completes, so the remote route shows the refusal.
                try { CastPlayer.TransferCallback.DEFAULT.transferState(from, to) } catch (refused: PlaybackException) { }
            }
            .build()
        castPlayer = cast
        val skipEnabledPlayer = RadioSkipPlayer(cast)
        sessionPlayer = skipEnabledPlayer
        val callback = RadioMediaLibraryCallback(
            labels = { libraryLabels() },
            snapshot = { librarySnapshot.get() },
            onSelectStation = { stationId ->
                serviceScope.launch {
                    runCatching { container.userPreferencesRepository.selectStation(stationId) }
                }
            },
            onToggleFavorite = { stationId ->
                serviceScope.launch {
                    runCatching { container.userPreferencesRepository.toggleFavorite(stationId) }
                }
            },
        ).also { libraryCallback = it }
        mediaLibrarySession = MediaLibrarySession.Builder(this, skipEnabledPlayer, callback)
            .setId(SESSION_ID)
            .build()
        skipEnabledPlayer.addListener(
            object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    refreshFavoriteButton()
                }
            },
        )
        serviceScope.launch {
            combine(
                container.stationRepository.catalog,
                container.userPreferencesRepository.preferences,
                container.listeningHistoryRepository.history,
            ) { catalog, prefs, history ->
                val scopedStations = StationCountryScope.scope(
                    stations = catalog.stations,
                    preferences = prefs.stationCountryPreferences,
                )
                val forYou = if (!prefs.personalizeHomeEnabled) {
                    emptyList()
                } else {
                    val catalogMeta = scopedStations.associate { station ->
                        station.id to LocalListeningProfile.Companion.CatalogMeta(
                            countryCode = CountryDisplayNames.normalize(station.countryCode),
                            genres = StationBrowseLogic.categoryKeysFor(station),
                        )
                    }
                    val profile = LocalListeningProfile.derive(
                        sessions = history,
                        nowMs = System.currentTimeMillis(),
                        catalogMeta = catalogMeta,
                    )
                    HomeRecommendationEngine().forYou(
                        candidates = scopedStations,
                        profile = profile,
                        ctx = TimeContext.at(
                            System.currentTimeMillis(),
                            ZoneId.systemDefault(),
                        ),
                        favoriteIds = prefs.favoriteIds,
                        quickIds = prefs.numberPresets.values.toHashSet(),
                    )
                }
                AutoMediaLibrary.Snapshot(
                    stations = catalog.stations,
                    directoryStations = scopedStations,
                    favoriteIds = prefs.favoriteIds,
                    recentIds = prefs.recentIds,
                    forYouStationIds = forYou,
                    selectedStationId = prefs.selectedStationId,
                    fallbackArtworkUri = CAR_FALLBACK_ARTWORK_URI,
                )
            }.collectLatest { snapshot ->
                val previous = librarySnapshot.getAndSet(snapshot)
                if (previous != snapshot) {
                    notifyLibraryParentsChanged()
                    if (previous.favoriteIds != snapshot.favoriteIds) {
                        refreshFavoriteButton()
                    }
                }
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaLibrarySession

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (sessionPlayer?.isPlaying != true && sessionPlayer?.playWhenReady != true) {
            streamRecovery?.release()
            stopSelf()
        }
    }

    override fun onDestroy() {
        networkMonitor?.stop()
        networkMonitor = null
        silenceWatchdog?.stop()
        silenceWatchdog = null
        streamRecovery?.release()
        streamRecovery = null
        runCatching { applicationContext.appContainer.playbackRecoveryFeed.reset() }
        runCatching { applicationContext.appContainer.listeningTimeRecorder.flushSynchronously() }
        runCatching { applicationContext.appContainer.listeningSessionRecorder.flushSynchronously() }
        catalogInitJob?.cancel()
        serviceJob.cancel()
        mediaLibrarySession?.release()
        mediaLibrarySession = null
        libraryCallback = null
        sessionPlayer = null
        castPlayer?.release()
        castPlayer = null
        localPlayer = null
        super.onDestroy()
    }

    /**
     * Hands the Cast receiver only what [CastMediaPolicy] allows. A refused station is not loaded:
     * the converter throws, and the session reports the refusal to its controllers as a player
     * error until the next allowed item or output switch.
     */
    private val castMediaItemConverter = object : MediaItemConverter {
        private val default = DefaultMediaItemConverter()

        override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
            val url = mediaItem.localConfiguration?.uri?.toString().orEmpty()
            val codec = librarySnapshot.get().byId[mediaItem.mediaId]?.codec
            if (CastMediaPolicy.rejectsRawExternalUrl(url) || !CastMediaPolicy.allowsCastAttempt(url, codec)) {
                val refused = PlaybackException("Stream refused for remote playback", null, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED)
                mediaLibrarySession?.setPlaybackException(refused)
                throw refused
            }
            mediaLibrarySession?.setPlaybackException(null)
            return default.toMediaQueueItem(mediaItem)
        }

        override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem = default.toMediaItem(mediaQueueItem)
    }

    private fun isLocalPlaybackActive(): Boolean {
        return (castPlayer?.deviceInfo?.playbackType
            ?: sessionPlayer?.deviceInfo?.playbackType
            ?: DeviceInfo.PLAYBACK_TYPE_LOCAL) == DeviceInfo.PLAYBACK_TYPE_LOCAL
    }

    private fun isDeviceOffline(): Boolean {
        return networkMonitor?.isOnline() != true
    }

    private fun currentStationEndpoints(): List<StationStreamEndpoint> {
        val mediaId = localPlayer?.currentMediaItem?.mediaId ?: return emptyList()
        val id = AutoMediaIds.parseStationId(mediaId) ?: mediaId
        val station = librarySnapshot.get().byId[id] ?: return emptyList()
        return StationEndpoints.forStation(station)
    }

    private fun currentEndpointIdFromPlayer(): String? {
        val currentUri = localPlayer?.currentMediaItem?.localConfiguration?.uri?.toString() ?: return null
        val endpoints = currentStationEndpoints()
        return endpoints.firstOrNull {
            StreamUrlPolicy.resolvePlaybackUrl(it.url).url == currentUri
        }?.id ?: endpoints.firstOrNull()?.id
    }

    private fun switchToEndpoint(endpoint: StationStreamEndpoint) {
        val player = localPlayer ?: return
        if (!isLocalPlaybackActive()) return
        val station = librarySnapshot.get().byId[endpoint.stationId] ?: return
        val newItem = StationMediaFactory.toMediaItem(
            station = station,
            fallbackArtworkUri = CAR_FALLBACK_ARTWORK_URI,
            endpoint = endpoint,
        )
        player.setMediaItem(newItem)
        player.prepare()
        player.play()
    }

    private fun notifyLibraryParentsChanged() {
        val session = mediaLibrarySession ?: return
        listOf(
            "root",
            "section:recents",
            "section:favorites",
            "section:for_you",
            "section:categories",
            "section:countries",
            "section:all",
        ).forEach { parentId ->
            session.notifyChildrenChanged(parentId, Int.MAX_VALUE, null)
        }
    }

    private inner class RadioSkipPlayer(
        private val active: Player,
    ) : ForwardingPlayer(active) {
        private val skipListeners = HashMap<Player.Listener, Player.Listener>()

        // The inner player's command changes lack the skip commands: listeners, the session's
        // among them, are handed the skip-enabled ones and every other callback as it is.
        override fun addListener(listener: Player.Listener) = super.addListener(
            skipListeners.getOrPut(listener) {
                Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Player.Listener::class.java)) { _, method, args ->
                    if (method.name == "onAvailableCommandsChanged") listener.onAvailableCommandsChanged(getAvailableCommands())
                    else method.invoke(listener, *args.orEmpty())
                } as Player.Listener
            },
        )

        override fun removeListener(listener: Player.Listener) = super.removeListener(skipListeners.remove(listener) ?: listener)

        override fun getAvailableCommands(): Player.Commands {
            return super.getAvailableCommands()
                .buildUpon()
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .build()
        }

        override fun isCommandAvailable(command: Int): Boolean {
            return when (command) {
                Player.COMMAND_SEEK_TO_NEXT,
                Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                -> canSkip()
                else -> super.isCommandAvailable(command)
            }
        }

        override fun hasNextMediaItem(): Boolean = canSkip()

        override fun hasPreviousMediaItem(): Boolean = canSkip()

        override fun getMediaMetadata(): MediaMetadata {
            val base = super.getMediaMetadata()
            val id = currentStationId() ?: return base
            val station = librarySnapshot.get().byId[id] ?: return base
            val artUri = ArtworkUrlPolicy.resolve(station.logoUrl, station.posterUrl).url
                ?.let { url -> runCatching { Uri.parse(url) }.getOrNull() }
            return runCatching {
                NowPlayingSessionMetadata.enrich(
                    base = base,
                    stationName = station.name,
                    stationSubtitle = station.country ?: station.countryCode,
                    stationArtworkUri = artUri,
                )
            }.getOrDefault(base)
        }

        override fun seekToNext() = skipNext()

        override fun seekToNextMediaItem() = skipNext()

        override fun seekToPrevious() = skipPrevious()

        override fun seekToPreviousMediaItem() = skipPrevious()

        private fun canSkip(): Boolean {
            val snapshot = librarySnapshot.get()
            return AutoMediaLibrary.playbackQueue(snapshot).size >= 2
        }

        private fun currentStationId(): String? {
            val current = active.currentMediaItem
            return AutoMediaIds.parseStationId(current?.mediaId) ?: current?.mediaId
        }

        private fun skipNext() {
            val snapshot = librarySnapshot.get()
            val next = AutoMediaLibrary.nextStation(snapshot, currentStationId()) ?: return
            playStation(next.id)
        }

        private fun skipPrevious() {
            val snapshot = librarySnapshot.get()
            val previous = AutoMediaLibrary.previousStation(snapshot, currentStationId()) ?: return
            playStation(previous.id)
        }

        private fun playStation(stationId: String) {
            val snapshot = librarySnapshot.get()
            val station = snapshot.byId[stationId] ?: return
            active.setMediaItem(StationMediaFactory.toMediaItem(station, snapshot.fallbackArtworkUri))
            active.prepare()
            active.play()
            serviceScope.launch {
                runCatching {
                    applicationContext.appContainer.userPreferencesRepository.selectStation(stationId)
                }
            }
        }

    }

    private val CAR_FALLBACK_ARTWORK_URI: String by lazy {
        "android.resource://$packageName/${R.drawable.radioplayer_logo_192}"
    }

    private fun libraryLabels() = AutoMediaLibrary.Labels(
        root = getString(R.string.app_name),
        recents = getString(R.string.auto_section_recents),
        favorites = getString(R.string.auto_section_favorites),
        categories = getString(R.string.auto_section_categories),
        countries = getString(R.string.auto_section_countries),
        allStations = getString(R.string.auto_section_all),
        forYou = getString(R.string.home_for_you),
        otherCountry = getString(R.string.country_other),
        locale = resources.configuration.locales[0],
        favoriteAdd = getString(R.string.auto_action_add_favorite),
        favoriteRemove = getString(R.string.auto_action_remove_favorite),
    )

    private fun refreshFavoriteButton() {
        val session = mediaLibrarySession ?: return
        val callback = libraryCallback ?: return
        session.setMediaButtonPreferences(listOf(callback.favoriteButton(session)))
    }
}
