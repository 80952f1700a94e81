/*
 * Binds asynchronously to the playback service's media session and turns player callbacks into one
 * UI state flow plus a now-playing flow. Commands first record the user's intent and the last
 * requested station, so a command issued with no controller can call connect; the station is then
 * started when the controller future completes on the main executor. Player events, recovery-state
 * emissions and most commands end in publishFromPlayer, which feeds metadata to the now-playing
 * holder, maps player fields to a phase, overlays intent and recovery state, and attaches the
 * output route. The error fields are state shared between the listener and the commands, and new
 * items, playback starting and new commands reset them. A controller call that throws drops the
 * controller through resetControllerForReconnect, usually followed by connect, and release cancels
 * the scope, so it must be the last call.
 */
package net.torlazo.radio.playback

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.cast.Cast
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.torlazo.radio.R
import net.torlazo.radio.cast.CastOutputMapper
import net.torlazo.radio.cast.OutputRouteSnapshot
import net.torlazo.radio.cast.PlaybackOutputRoute
import net.torlazo.radio.data.ArtworkUrlPolicy
import net.torlazo.radio.data.model.RadioStation
import net.torlazo.radio.playback.nowplaying.NowPlayingLog
import net.torlazo.radio.playback.nowplaying.NowPlayingSource
import net.torlazo.radio.playback.nowplaying.NowPlayingState
import net.torlazo.radio.playback.nowplaying.NowPlayingStateHolder
import net.torlazo.radio.playback.recovery.PlaybackRecoveryState
import net.torlazo.radio.util.Clock
import net.torlazo.radio.util.SystemClock

/**
 * Client over [RadioPlaybackService] through a [MediaController] bound with a [SessionToken].
 * All state the UI renders is derived from [Player.Listener] callbacks and exposed as [state].
 */
class PlaybackConnection(
    appContext: Context,
    private val sleepTimerManager: SleepTimerManager? = null,
    private val connectivityMonitor: NetworkConnectivityMonitor? = null,
    clock: Clock = SystemClock,
    recoveryState: StateFlow<PlaybackRecoveryState> = MutableStateFlow(PlaybackRecoveryState.Idle),
) : PlaybackController {

    /**
     * The application context is kept rather than the given one, so the connection never holds an
     * activity beyond its lifetime.
     */
    private val appContext = appContext.applicationContext
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; release cancels
     * the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Latest recovery state, written by the collector in init and read by publishFromPlayer to
     * pick the terminal message and overlay recovery phases.
     */
    private var recovery: PlaybackRecoveryState = recoveryState.value
    private val recoveryStateFlow: StateFlow<PlaybackRecoveryState> = recoveryState
    /**
     * The holder shares this scope, so its pending work ends when release cancels the scope.
     */
    private val nowPlaying = NowPlayingStateHolder(clock = clock, scope = scope)
    override val nowPlayingState: StateFlow<NowPlayingState> get() = nowPlaying.state

    /**
     * Starts disconnected in Connecting until the controller future completes.
     */
    private val _state = MutableStateFlow(
        PlaybackUiState(connected = false, phase = PlaybackPhase.Connecting)
    )
    override val state: StateFlow<PlaybackUiState> = _state.asStateFlow()

    /**
     * Null while no controller is connected or after a reset; each command reads it once and works
     * on that local value.
     */
    private val controllerRef = AtomicReference<MediaController?>(null)
    /**
     * Set when a build starts and kept after it succeeds; cleared on a failed build, on reset and
     * on release.
     */
    private var controllerFuture: com.google.common.util.concurrent.ListenableFuture<MediaController>? =
        null
    /**
     * Set only by release; connect and the pending future listener check it so nothing is bound
     * afterwards.
     */
    private var released = false

    /**
     * The station most recently passed to playStation. It is resumed after connecting, restarted
     * when play finds an empty playlist, and used as the fallback id, title and subtitle.
     */
    private var lastRequestedStation: RadioStation? = null
    /**
     * What the user last asked for. It is published in the state, turns a non-error phase into
     * Paused, and together with an empty playlist selects the Stopped branch of publishFromPlayer.
     */
    private var userIntent: UserPlaybackIntent = UserPlaybackIntent.Idle
    /**
     * These three fields carry meaning only for remote playback; for local errors they stay false
     * and null, and the failure reaches the UI through the recovery state instead.
     */
    private var lastErrorRecoverable = false
    private var lastErrorTerminal = false
    private var lastErrorMessage: String? = null
    /** True when the last local failure looked like a network failure. */
    private var lastFailureWasNetwork = false
    /**
     * Error code of the last player error; cleared on item transition, playStation and stop.
     */
    private var lastErrorCode: Int? = null
    /**
     * Marks that a controller build has begun, so that repeated connect calls do not start a
     * second build.
     */
    private val connectStarted = AtomicBoolean(false)

    /**
     * Each callback ends by republishing the whole state from the controller.
     */
    private val playerListener = object : Player.Listener {
        // onEvents runs after the individual callbacks of one batch, so this publish sees every
        // change in that batch applied.
        override fun onEvents(player: Player, events: Player.Events) {
            publishFromPlayer(player)
        }

        override fun onPlayerError(error: PlaybackException) {
            // Whether the error is remote is decided from the controller's device info at the
            // moment of the error.
            val remote = isRemote(controllerRef.get())
            lastErrorCode = error.errorCode
            if (!remote) {
                // With no monitor the device counts as online, so offline is passed as false and
                // only the error code drives the classification.
                val online = connectivityMonitor?.isOnline() ?: true
                lastFailureWasNetwork =
                    NetworkRecoveryLogic.isLikelyNetworkFailure(error.errorCode, offline = !online)
            } else {
                lastFailureWasNetwork = false
            }
            if (remote) {
                // For remote errors, one whose message mentions cast or receiver, or whose code is
                // transient, is recoverable and anything else is terminal, so exactly one of the
                // two flags is set.
                val cast = isCastRelatedError(error)
                lastErrorRecoverable = cast || PlaybackRetryPolicy.isTransientErrorCode(error.errorCode)
                lastErrorTerminal = !lastErrorRecoverable
                lastErrorMessage = userMessageFor(error, remote = true)
            } else {
                lastErrorRecoverable = false
                lastErrorTerminal = false
                // Local errors are surfaced through the recovery state when publishFromPlayer runs.
                lastErrorMessage = null
            }
            // The callback receives no player, so the stored controller is used; if it is already
            // null nothing is published.
            controllerRef.get()?.let { publishFromPlayer(it) }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // A new item clears every error field, so a failure on the previous station is not
            // shown on the next one.
            lastErrorRecoverable = false
            lastErrorTerminal = false
            lastErrorMessage = null
            lastFailureWasNetwork = false
            lastErrorCode = null
            controllerRef.get()?.let { publishFromPlayer(it) }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Playback starting clears the displayed error flags but leaves lastErrorCode as it
            // was.
            if (isPlaying) {
                lastErrorRecoverable = false
                lastErrorTerminal = false
                lastErrorMessage = null
                lastFailureWasNetwork = false
            }
            controllerRef.get()?.let { publishFromPlayer(it) }
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            controllerRef.get()?.let { publishFromPlayer(it) }
        }

        override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
            controllerRef.get()?.let { publishFromPlayer(it) }
        }

        override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {
            controllerRef.get()?.let { publishFromPlayer(it) }
        }
    }

    init {
        // Each recovery emission is stored and then republished; a StateFlow delivers its current
        // value first, so the stored copy syncs right away.
        scope.launch {
            recoveryStateFlow.collect { next ->
                recovery = next
                controllerRef.get()?.let { publishFromPlayer(it) }
            }
        }
    }

    override fun connect() {
        if (released) return
        // Returns early only when a build was already flagged and a future or controller exists.
        // The next check applies the rule that a new build starts only when neither a pending
        // future nor a controller is present.
        if (!connectStarted.compareAndSet(false, true) &&
            (controllerFuture != null || controllerRef.get() != null)
        ) {
            return
        }
        if (controllerFuture != null || controllerRef.get() != null) return

        // A known station keeps its current phase; without one the UI shows Connecting.
        _state.update { current ->
            current.copy(
                connected = false,
                phase = if (current.stationId != null) current.phase else PlaybackPhase.Connecting,
                userIntent = userIntent,
            )
        }

        // The token names the playback service component, and buildAsync binds to its session
        // without blocking.
        val token = SessionToken(appContext, ComponentName(appContext, RadioPlaybackService::class.java))
        val future = MediaController.Builder(appContext, token).buildAsync()
        controllerFuture = future
        // The listener runs on the main executor, so controller setup and state writes happen on
        // the main thread.
        future.addListener(
            {
                try {
                    // If release ran while the build was pending, the built controller is released
                    // instead of being used.
                    if (released) {
                        MediaController.releaseFuture(future)
                        return@addListener
                    }
                    // get throws if the session could not be connected; the catch below turns that
                    // into a terminal error.
                    val controller = future.get()
                    controllerRef.set(controller)
                    controller.addListener(playerListener)
                    publishFromPlayer(controller)

                    // Resumes a station the user asked for before the controller existed, such as
                    // one passed to playStation while disconnected.
                    val pendingStation = lastRequestedStation
                    if (
                        userIntent == UserPlaybackIntent.WantPlaying &&
                        pendingStation != null
                    ) {
                        val activeId = controller.currentMediaItem?.mediaId
                        // If the service is already on this station and playing or about to play,
                        // the stream is not restarted.
                        val alreadyActive = activeId == pendingStation.id &&
                            (controller.isPlaying || controller.playWhenReady)
                        if (!alreadyActive) {
                            startStationOnController(controller, pendingStation, forceRestart = false)
                        }
                    }
                } catch (t: Throwable) {
                    // Clearing the flag and the future lets a later connect attempt a fresh build.
                    connectStarted.set(false)
                    controllerFuture = null
                    _state.update {
                        it.copy(
                            connected = false,
                            phase = PlaybackPhase.TerminalError,
                            errorMessage = "Playback service unavailable",
                            userIntent = userIntent,
                        )
                    }
                }
            },
            ContextCompat.getMainExecutor(appContext),
        )
    }

    override fun playStation(station: RadioStation) {
        userIntent = UserPlaybackIntent.WantPlaying
        // Stations are compared by id, so the first call, with no prior station, counts as a
        // change and resets now-playing.
        val stationChanged = lastRequestedStation?.id != station.id
        lastRequestedStation = station
        if (stationChanged) {
            nowPlaying.onStationChanged(station.id, station.name)
        }
        lastErrorRecoverable = false
        lastErrorTerminal = false
        lastErrorMessage = null
        lastFailureWasNetwork = false
        lastErrorCode = null

        val controller = controllerRef.get()
        // With no controller, the station is shown optimistically in Connecting, with the logo
        // kept only if StreamUrlPolicy.isHttpsArtwork accepts it. connect then starts it through
        // the pending-station check.
        if (controller == null) {
            _state.update {
                it.copy(
                    connected = false,
                    phase = PlaybackPhase.Connecting,
                    stationId = station.id,
                    title = station.name,
                    subtitle = station.country ?: station.countryCode,
                    artworkUri = station.logoUrl?.takeIf { url -> StreamUrlPolicy.isHttpsArtwork(url) },
                    errorMessage = null,
                    retryAttempt = 0,
                    userIntent = userIntent,
                    nowPlayingTrackTitle = null,
                    nowPlayingTrackArtist = null,
                )
            }
            connect()
            return
        }
        startStationOnController(controller, station, forceRestart = false)
    }

    override fun play() {
        userIntent = UserPlaybackIntent.WantPlaying
        val controller = controllerRef.get()
        if (controller == null) {
            connect()
            return
        }
        try {
            // An empty playlist, such as after stop cleared the items, restarts the last station;
            // with no station, play does nothing.
            if (controller.mediaItemCount == 0) {
                val station = lastRequestedStation ?: return
                startStationOnController(controller, station, forceRestart = true)
                return
            }
            controller.play()
            publishFromPlayer(controller)
        } catch (_: Throwable) {
            resetControllerForReconnect()
            connect()
        }
    }

    /**
     * Paused is written even with no controller; later publishes keep it through userIntent unless
     * an error phase appears.
     */
    override fun pause() {
        userIntent = UserPlaybackIntent.Paused
        try {
            controllerRef.get()?.pause()
        } catch (_: Throwable) {
            resetControllerForReconnect()
        }
        _state.update {
            it.copy(
                phase = PlaybackPhase.Paused,
                canRetry = false,
                userIntent = userIntent,
            )
        }
    }

    /**
     * Stop clears every error field before touching the controller, so stale errors cannot survive
     * into the Stopped state.
     */
    override fun stop() {
        userIntent = UserPlaybackIntent.Stopped
        lastErrorRecoverable = false
        lastErrorTerminal = false
        lastErrorMessage = null
        lastFailureWasNetwork = false
        lastErrorCode = null

        val controller = controllerRef.get()
        // Clearing the items leaves an empty playlist, which makes publishFromPlayer take its
        // Stopped branch while the intent is Stopped.
        controller?.let {
            try {
                it.stop()
                it.clearMediaItems()
            } catch (_: Throwable) {
                resetControllerForReconnect()
            }
        }
        // Reporting the same station again resets the now-playing track without changing the
        // station.
        nowPlaying.onStationChanged(lastRequestedStation?.id, lastRequestedStation?.name)
        scope.launch { sleepTimerManager?.cancel() }

        // With no requested station, the previously shown id and title are kept.
        _state.update {
            it.copy(
                phase = PlaybackPhase.Stopped,
                stationId = lastRequestedStation?.id ?: it.stationId,
                title = lastRequestedStation?.name ?: it.title,
                errorMessage = null,
                canRetry = false,
                retryAttempt = 0,
                userIntent = userIntent,
                nowPlayingTrackTitle = null,
                nowPlayingTrackArtist = null,
            ).withOutput(outputSnapshot(controller))
        }
    }

    /**
     * Without a requested station there is nothing to retry; forceRestart reloads the item even if
     * it is already current.
     */
    override fun retry() {
        val station = lastRequestedStation ?: return
        userIntent = UserPlaybackIntent.WantPlaying
        lastErrorRecoverable = false
        lastErrorTerminal = false
        lastErrorMessage = null
        lastFailureWasNetwork = false

        val controller = controllerRef.get()
        if (controller == null) {
            connect()
            return
        }
        startStationOnController(controller, station, forceRestart = true)
    }

    /**
     * Only for remote devices. For example, maxVolume 20 and fraction 0.37 give 7; fraction 1.5 is
     * clamped to 20; a maxVolume of 0 is raised to 1, so 0.6 gives 0. Any throw is swallowed by
     * runCatching.
     */
    override fun setRemoteVolumeFraction(fraction: Float) {
        val controller = controllerRef.get() ?: return
        if (!isRemote(controller)) return
        runCatching {
            val max = controller.deviceInfo.maxVolume.coerceAtLeast(1)
            val value = (fraction.coerceIn(0f, 1f) * max).toInt().coerceIn(0, max)
            // The variant that takes flags is preferred; with neither command available the volume
            // stays unchanged but the state is still republished.
            if (controller.isCommandAvailable(Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS)) {
                controller.setDeviceVolume(value, 0)
            } else if (controller.isCommandAvailable(Player.COMMAND_SET_DEVICE_VOLUME)) {
                @Suppress("DEPRECATION")
                controller.setDeviceVolume(value)
            }
            publishFromPlayer(controller)
        }
    }

    /**
     * Steps the remote device volume by one step, preferring the variant that takes flags;
     * exceptions are swallowed and nothing happens for local playback.
     */
    override fun adjustRemoteVolume(raise: Boolean) {
        val controller = controllerRef.get() ?: return
        if (!isRemote(controller)) return
        runCatching {
            when {
                controller.isCommandAvailable(Player.COMMAND_ADJUST_DEVICE_VOLUME_WITH_FLAGS) -> {
                    if (raise) controller.increaseDeviceVolume(0) else controller.decreaseDeviceVolume(0)
                }
                controller.isCommandAvailable(Player.COMMAND_ADJUST_DEVICE_VOLUME) -> {
                    if (raise) controller.increaseDeviceVolume() else controller.decreaseDeviceVolume()
                }
            }
            publishFromPlayer(controller)
        }
    }

    /**
     * released is set first so a build that completes later releases its own controller.
     * Cancelling the scope last stops the recovery collector and the now-playing work, and connect
     * is a no-op from then on.
     */
    override fun release() {
        released = true
        nowPlaying.cancelPendingExpiry()
        connectivityMonitor?.stop()
        controllerRef.getAndSet(null)?.let {
            it.removeListener(playerListener)
            it.release()
        }
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        connectStarted.set(false)
        scope.cancel()
    }

    /**
     * Without forceRestart on the current item: if it is playing, the state is only republished;
     * if it is idle or ended, the item is loaded again; in any other state, such as buffering or
     * paused while ready, it just resumes.
     */
    private fun startStationOnController(
        controller: MediaController,
        station: RadioStation,
        forceRestart: Boolean,
    ) {
        try {
            val activeId = controller.currentMediaItem?.mediaId
            if (!forceRestart && activeId == station.id) {
                if (controller.isPlaying) {
                    publishFromPlayer(controller)
                    return
                }
                if (controller.playbackState == Player.STATE_IDLE ||
                    controller.playbackState == Player.STATE_ENDED
                ) {
                    // Idle or ended: fall through and set the media item again.
                } else {
                    controller.play()
                    publishFromPlayer(controller)
                    return
                }
            }
            // Now-playing is reset before the new item is set, so the previous station's track is
            // not attributed to this one.
            nowPlaying.onStationChanged(station.id, station.name)
            val mediaItem = StationMediaFactory.toMediaItem(station)
            controller.setMediaItem(mediaItem)
            controller.prepare()
            controller.play()
            // Preparing is written directly; the player callbacks that follow replace it with the
            // mapped phase.
            _state.update {
                it.copy(
                    connected = true,
                    phase = PlaybackPhase.Preparing,
                    stationId = station.id,
                    title = station.name,
                    subtitle = station.country ?: station.countryCode,
                    artworkUri = StationMediaFactory.toSpec(station).artworkUri,
                    errorMessage = null,
                    canRetry = false,
                    retryAttempt = 0,
                    userIntent = userIntent,
                    nowPlayingTrackTitle = null,
                    nowPlayingTrackArtist = null,
                ).withOutput(outputSnapshot(controller))
            }
        } catch (_: Throwable) {
            // Every caller has set the intent to WantPlaying, so reconnecting restarts
            // lastRequestedStation once the new controller arrives.
            resetControllerForReconnect()
            connect()
        }
    }

    /**
     * Errors while releasing are ignored; clearing connectStarted allows connect to build a new
     * controller.
     */
    private fun resetControllerForReconnect() {
        controllerRef.getAndSet(null)?.let { controller ->
            runCatching {
                controller.removeListener(playerListener)
                controller.release()
            }
        }
        controllerFuture?.let { future ->
            runCatching { MediaController.releaseFuture(future) }
        }
        controllerFuture = null
        connectStarted.set(false)
    }

    /**
     * Builds the whole UI state from the player, the last requested station, now-playing metadata,
     * the recovery state and the output route.
     */
    private fun publishFromPlayer(player: Player) {
        val stationId = player.currentMediaItem?.mediaId
        val metadata = player.currentMediaItem?.mediaMetadata
        val playerMetadata = runCatching { player.mediaMetadata }.getOrNull()
        // Falls back to the requested station's id while the player has no item yet.
        val effectiveStationId = stationId ?: lastRequestedStation?.id
        val stationName = lastRequestedStation?.name
        val country = lastRequestedStation?.country ?: lastRequestedStation?.countryCode
        val output = outputSnapshot(player)

        val metadataTitle = metadata?.title?.toString() ?: playerMetadata?.title?.toString()
        val metadataArtist = metadata?.artist?.toString() ?: playerMetadata?.artist?.toString()

        // The requested station's name and country win; the metadata title and artist stand in
        // only when no station was requested.
        val station = stationName ?: metadataTitle
        val place = country ?: metadataArtist
        // Artwork is taken from the item metadata, then from the player metadata, then from
        // ArtworkUrlPolicy over the logo and poster URLs.
        val artwork = metadata?.artworkUri?.toString()
            ?: playerMetadata?.artworkUri?.toString()
            ?: lastRequestedStation?.let { ArtworkUrlPolicy.resolve(it.logoUrl, it.posterUrl).url }

        // The current item's own metadata, which the service fills with the ICY title, is read
        // first; the player's, which right after a switch still holds the previous station's
        // track, only with no current item.
        val track = metadata ?: playerMetadata
        val rawDisplayTitle = track?.displayTitle?.toString()
        val rawTitleField = track?.title?.toString()
        val rawArtistField = track?.artist?.toString()
        // Metadata is submitted only when a station id is known; tick runs on every publish.
        if (effectiveStationId != null) {
            NowPlayingLog.rawIn(NowPlayingSource.ICY, rawDisplayTitle, rawTitleField, rawArtistField)
            val outcome = nowPlaying.submitRaw(
                stationId = effectiveStationId,
                stationName = stationName,
                stationCountryOrCode = country,
                rawDisplay = rawDisplayTitle,
                rawTitle = rawTitleField,
                rawArtist = rawArtistField,
                source = NowPlayingSource.ICY,
            )
            NowPlayingLog.outcome(outcome, nowPlaying.state.value, NowPlayingSource.ICY)
        }
        nowPlaying.tick()
        val now = nowPlaying.state.value.metadata

        // A Stopped intent with an empty playlist builds a fresh state instead of a copy, so no
        // error or now-playing field carries over.
        if (userIntent == UserPlaybackIntent.Stopped && player.mediaItemCount == 0) {
            _state.value = PlaybackUiState(
                connected = true,
                phase = PlaybackPhase.Stopped,
                stationId = lastRequestedStation?.id,
                title = lastRequestedStation?.name,
                subtitle = lastRequestedStation?.country ?: lastRequestedStation?.countryCode,
                artworkUri = artwork,
                canRetry = false,
                retryAttempt = 0,
                userIntent = userIntent,
                nowPlayingTrackTitle = null,
                nowPlayingTrackArtist = null,
                nowPlayingDisplayText = null,
                nowPlayingIsTrack = false,
                nowPlayingSource = null,
                trackChangeId = nowPlaying.state.value.trackChangeId,
                stationName = lastRequestedStation?.name,
            ).withOutput(output)
            return
        }

        // Remote here follows the mapped output route, not the device playback type used by the
        // listener.
        val remote = output.route == PlaybackOutputRoute.RemoteCast
        // The remote error fields are passed only for cast playback; local errors enter later
        // through the recovery overlay.
        val mapped = PlaybackStateMapper.map(
            connected = true,
            playbackState = player.playbackState,
            playWhenReady = player.playWhenReady,
            isPlaying = player.isPlaying,
            mediaId = effectiveStationId,
            title = station,
            subtitle = place,
            artworkUri = artwork,
            errorMessage = if (remote) lastErrorMessage else null,
            hasRecoverableError = remote && lastErrorRecoverable,
            hasTerminalError = remote && lastErrorTerminal,
        )

        // Playing always wins and clears the network flag; a Paused intent replaces any non-error
        // phase, such as buffering after a pause, with Paused; error phases are kept.
        val resolvedPhase = when {
            mapped.isPlaying -> {
                lastFailureWasNetwork = false
                mapped.phase
            }
            userIntent == UserPlaybackIntent.Paused &&
                mapped.phase != PlaybackPhase.RecoverableError &&
                mapped.phase != PlaybackPhase.TerminalError -> {
                PlaybackPhase.Paused
            }
            else -> mapped.phase
        }

        // The terminal message is chosen by the failure category of the current recovery state.
        val errorKind = PlaybackRecoveryUx.terminalKind(recovery.failureCategory)
        val terminalFallback = when (errorKind) {
            PlaybackRecoveryUx.TerminalKind.FORMAT_UNSUPPORTED ->
                appContext.getString(R.string.playback_format_unsupported)
            PlaybackRecoveryUx.TerminalKind.GENERIC ->
                appContext.getString(R.string.playback_unable)
        }
        val interim = mapped.copy(phase = resolvedPhase)
        // Recovery is matched against the requested station first, then the player's item.
        val recoveryStationId = lastRequestedStation?.id ?: effectiveStationId
        val withRecovery = PlaybackRecoveryUx.apply(
            base = interim,
            recovery = recovery,
            currentStationId = recoveryStationId,
            isRemoteCast = remote,
            terminalMessage = terminalFallback,
        )
        val finalPhase = withRecovery.phase
        // Error and Idle phases hide the now-playing fields, as does metadata that is not
        // track-like.
        val hideNow = finalPhase == PlaybackPhase.RecoverableError ||
            finalPhase == PlaybackPhase.TerminalError ||
            finalPhase == PlaybackPhase.Idle

        // stationName falls back to the name the now-playing metadata carries when no station was
        // requested.
        _state.value = withRecovery.copy(
            userIntent = userIntent,
            nowPlayingTrackTitle = if (hideNow || !now.isTrackLike) null else now.title,
            nowPlayingTrackArtist = if (hideNow || !now.isTrackLike) null else now.artist,
            nowPlayingDisplayText = if (hideNow || !now.isTrackLike) null else now.displayText(),
            nowPlayingIsTrack = !hideNow && now.isTrackLike,
            nowPlayingSource = if (hideNow || !now.isTrackLike) null else now.source.name,
            trackChangeId = nowPlaying.state.value.trackChangeId,
            stationName = stationName ?: now.stationName,
        ).withOutput(output)
    }

    /**
     * A null player gives the default snapshot; the device name comes from the current cast
     * session and is null when the Cast context throws or no session exists.
     */
    private fun outputSnapshot(player: Player?): OutputRouteSnapshot {
        if (player == null) return OutputRouteSnapshot()
        val deviceName = runCatching {
            Cast.getSingletonInstance(appContext).currentCastSession?.castDevice?.friendlyName
        }.getOrNull()
        return CastOutputMapper.mapFromPlayer(player, deviceName)
    }

    private fun isRemote(player: Player?): Boolean {
        // A null player or missing device info counts as local.
        val type = player?.deviceInfo?.playbackType ?: DeviceInfo.PLAYBACK_TYPE_LOCAL
        return type == DeviceInfo.PLAYBACK_TYPE_REMOTE
    }

    private fun isCastRelatedError(error: PlaybackException): Boolean {
        // Matching is done on the lowercased message; a null message becomes empty and matches
        // nothing.
        val message = error.message?.lowercase().orEmpty()
        return message.contains("cast") || message.contains("receiver")
    }

    private fun userMessageFor(error: PlaybackException, remote: Boolean): String {
        if (remote) {
            // Remote errors map network codes to a connection hint, HTTP or format codes to a
            // cannot-cast hint, and everything else to a generic cast failure.
            return when (error.errorCode) {
                PlaybackException.ERROR_CODE_TIMEOUT,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                -> "Cast connection failed \u2014 check Wi\u2011Fi or return to this device"
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
                PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
                PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                -> "This station could not be cast \u2014 try This device"
                else -> "Cast playback failed \u2014 try This device"
            }
        }
        // Local errors map network codes, HTTP status, cleartext blocking and unsupported formats
        // to their own messages, with a generic fallback.
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            -> "Network error \u2014 check connection and retry"
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> "Stream unavailable (HTTP error)"
            PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED -> "This HTTP stream is blocked by network policy"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            -> "Unsupported stream format"
            else -> "Playback failed"
        }
    }
}
