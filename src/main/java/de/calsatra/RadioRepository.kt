/*
 * Connects to a car radio backend, mirrors its state into a published StateFlow, and runs tuning,
 * seeking, station-name passes, favorites, logo prefetching and audio focus on top of it. Public
 * entry points queue their work through submit onto a scope backed by one dedicated thread, so
 * coroutines touching the plain mutable fields never run in parallel. connectSelected picks a
 * backend and starts collecting its state, and publish builds each published RadioState from
 * latestSnapshot plus location-based cached names and found stations. leave tears things down in a
 * set order: the source is released while the backend is still connected, then reconnection,
 * collection and the backend are stopped.
 */
package de.calsatra

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RadioRepository(private val context: Context) {
    /**
     * A single-thread executor means every coroutine in scope runs on the "CalsaTra" thread.
     * Fields such as backend, listening and artworkRequests therefore need no locking as long as
     * they are touched from scope.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "CalsaTra") }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failing child, such as a command, from cancelling its siblings, such
     * as the artwork loop or the publish ticker.
     */
    internal val scope = CoroutineScope(SupervisorJob() + dispatcher)
    internal val store = StationStore(context)
    internal val locations = StationLocationProvider(context)
    internal val artwork get() = (context.applicationContext as RadioApplication).artwork
    /**
     * Bounded at 64. prefetch uses trySend, so a full queue drops the request without stamping it,
     * and a later call can retry.
     */
    private val artworkQueue = Channel<Pair<String, String>>(64)
    /**
     * Maps "country:normalizedName" to the last request time in ms. Insertion order lets prefetch
     * evict the oldest key once there are more than 128.
     */
    private val artworkRequests = linkedMapOf<String, Long>()
    internal var backend: RadioBackend? = null
    private var collection: Job? = null
    private var reconnect: Job? = null
    private var namePass: Job? = null
    internal var scanRequested = false
    internal var scanBand: RadioBand? = null
    internal var scanWatchdog: Job? = null
    internal var latestSnapshot = RadioState()
    internal var seenObservations: Map<String, StationObservation> = emptyMap()
    internal val pendingScanStop = PendingScanStop()
    internal val mutable = MutableStateFlow(
        RadioState(stationNames = store.cachedNames())
    )
    val state = mutable.asStateFlow()
    val favorites = store.favorites
    val logoCountry = store.country
    val customLogos = store.logos
    internal val progress = MutableStateFlow<String?>(null)
    val scanProgress = progress.asStateFlow()
    /**
     * Set true only after ACTIVATE succeeds and cleared in releaseSource. publish and showMessage
     * copy it into isPlaying.
     */
    internal var listening = false
    /**
     * While not blank, it overrides the backend message in publish. showMessage("") clears it.
     */
    private var userMessage = ""
    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * Only AUDIOFOCUS_LOSS queues handleFocus. Transient losses are ignored here.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        .setOnAudioFocusChangeListener { change ->
            if (change == AudioManager.AUDIOFOCUS_LOSS) submit { handleFocus() }
        }
        .build()

    init {
        scope.launch {
            // Requests are loaded one at a time in arrival order. A load that passes 20 s is
            // abandoned, and the loop moves on to the next request.
            for (request in artworkQueue) {
                val (name, country) = request
                withTimeoutOrNull(20_000) { artwork.load(name, country) }
            }
        }
        // Republishes every 15 s so that location-dependent cached names and found stations
        // refresh even without backend events.
        scope.launch {
            while (isActive) {
                delay(15_000)
                publish()
            }
        }
        ensureConnected()
    }

    fun startLocationUpdates() = submit {
        locations.start()
        publish()
    }

    fun stopLocationUpdates() = submit { locations.stop() }

    internal fun prefetch(name: String) {
        if (StationNameMatcher.isKnown(name)) {
            val country = logoCountry.value
            val key = "$country:${StationNameMatcher.normalize(name)}"
            val now = System.currentTimeMillis()
            val last = artworkRequests[key] ?: 0L
            // Example: a station requested at t=0 and again at t=60 000 is skipped because 60 000
            // < 120 000. A request at t=130 000 is queued, and its time is stamped only if trySend
            // succeeded.
            if (now - last >= 120_000 && artworkQueue.trySend(name to country).isSuccess) {
                artworkRequests[key] = now
                // Drops the oldest entries first, because linkedMapOf keeps insertion order.
                while (artworkRequests.size > 128) artworkRequests.remove(artworkRequests.keys.first())
            }
        }
    }

    internal fun publish() {
        val location = locations.current()
        // The location is read once and used for both cached names and found stations, so they
        // agree within one snapshot.
        val cached = store.cachedNames(location = location)
        // RDS programme-service entries are left out of the published raw values
        mutable.value = latestSnapshot.copy(
            raw = latestSnapshot.raw - "data.radio.rds_ps_text" - "state.radio.rds_ps_info",
            message = userMessage.ifBlank { latestSnapshot.message },
            isPlaying = listening,
            stationNames = cached,
            foundOverride = store.foundStations(latestSnapshot.band, location = location),
            rtOverride = "",
        )
    }

    fun ensureConnected() = submit {
        // Runs inside submit on the single thread, so this check and the assignment below cannot
        // race into two loops.
        if (reconnect?.isActive == true) return@submit
        // Keeps retrying with a growing pause until a backend connects, and again after it drops
        reconnect = scope.launch { ensureConnectedLoop(this) }
    }

    internal suspend fun connectSelected() {
        // The old collector is joined before the old backend is dropped, so it cannot keep writing
        // stale state afterwards.
        collection?.cancelAndJoin()
        backend?.disconnect()
        backend = null
        val storedMode = context.getSharedPreferences("radio_settings", Context.MODE_PRIVATE).getString("mode", BackendMode.AUTO.name)
        // A missing or unknown stored name falls back to AUTO.
        val requested = BackendMode.entries.firstOrNull { it.name == storedMode } ?: BackendMode.AUTO
        // AUTO tries the OEM service first, then the AIDL backend.
        val modes = if (requested == BackendMode.AUTO) listOf(BackendMode.OEM_CAR_SERVICE, BackendMode.FM_RADIO_AIDL)
        else listOf(requested)
        var capabilities: Map<String, Any?> = emptyMap()
        for (mode in modes) {
            val candidate = when (mode) {
                BackendMode.FM_RADIO_AIDL -> FmRadioAidlBackend(context, capabilities)
                BackendMode.OEM_CAR_SERVICE -> OemCarServiceRadioBackend(context, scope)
                BackendMode.AUTO -> error("Invalid backend")
            }
            try {
                candidate.connect()
                if (mode == BackendMode.OEM_CAR_SERVICE) {
                    // Captured before the AUTO check below, so the AIDL backend receives the OEM
                    // raw map even when the OEM candidate is then rejected.
                    capabilities = candidate.state.value.raw
                    // In automatic mode the OEM service is only used for the built-in radio
                    if (requested == BackendMode.AUTO && candidate.state.value.integer("data.factory.radio_in_out_type") != 0) {
                        // Throws IllegalStateException, which the generic catch handles by
                        // disconnecting this candidate and trying the next mode.
                        check(false)
                    }
                }
                backend = candidate
                userMessage = ""
                collection = scope.launch {
                    candidate.state.collect(ConnectSelectedCollector(this@RadioRepository, Ref.ObjectRef<RadioState>().apply { element = RadioState() }))
                }
                return
            } catch (cancelled: CancellationException) {
                candidate.disconnect()
                throw cancelled
            } catch (failure: Exception) {
                candidate.disconnect()
            }
        }
        // Reached only when every mode failed to connect.
        error("Radio unavailable")
    }

    internal fun submit(action: suspend () -> Unit) {
        scope.launch { submitAction(action) }
    }

    /**
     * Writes both the stored message, so the next publish keeps it, and the live state, so it
     * shows at once.
     */
    internal fun showMessage(message: String) {
        userMessage = message
        mutable.update { it.copy(message = message, isPlaying = listening) }
    }

    /**
     * Requires a connected backend and clears any message before executing.
     */
    internal suspend fun send(command: RadioCommand, data: Bundle = Bundle()) {
        val radio = backend ?: error("Radio unavailable")
        check(radio.state.value.connected)
        showMessage("")
        radio.execute(command, data)
    }

    fun command(command: RadioCommand, data: Bundle = Bundle()) = submit { runCommand(command, data) }

    internal suspend fun activate() {
        // Focus is requested before ACTIVATE. A denial throws before anything is sent, and a
        // failed ACTIVATE gives the focus back before rethrowing.
        check(audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        try {
            send(RadioCommand.ACTIVATE)
            listening = true
            showMessage("")
        } catch (error: Exception) {
            audio.abandonAudioFocusRequest(focus)
            throw error
        }
    }

    /**
     * The finally block clears listening and abandons focus even when RELEASE throws or no backend
     * is connected.
     */
    internal suspend fun releaseSource() {
        val radio = backend
        try {
            // The OEM service is only released while the radio is its current source
            val oemSourceAbsent = radio is OemCarServiceRadioBackend &&
                radio.state.value.integer("state.app.cur_source") != 65536
            if (listening && radio?.state?.value?.connected == true && !oemSourceAbsent) {
                radio.execute(RadioCommand.RELEASE)
            }
        } finally {
            listening = false
            audio.abandonAudioFocusRequest(focus)
            showMessage("")
        }
    }

    internal suspend fun cancelScan() {
        // A pending stop is recorded only when a scan was requested and seekState is 0.
        if (scanRequested && state.value.seekState == 0) pendingScanStop.request(System.currentTimeMillis())
        scanRequested = false
        scanWatchdog?.cancel()
        scanWatchdog = null
        scanBand = null
        // Joined rather than just cancelled, so the pass's finally block has run before progress
        // is cleared below.
        namePass?.cancelAndJoin()
        namePass = null
        progress.value = null
    }

    internal fun startNamePass() {
        namePass = scope.launch {
            try {
                delay(300)
                val radioState = backend?.state ?: return@launch
                // Example: 40 distinct stations with positive frequencies are cut to 36. If 10 of
                // those are AM, at most 26 are passed on to be named, and only those with blank
                // names.
                val stations = state.value.stations(0)
                    .filter { it.frequencyKhz > 0 }
                    .distinctBy { stationKey(it.band, it.frequencyKhz) }
                    .take(36)
                if (stations.isEmpty()) return@launch
                val firstStation = stations.first()
                val named = stations.filter { it.band != RadioBand.AM }
                val completed = withTimeoutOrNull(120_000) {
                    completedNamePass(named.filter { it.name.isBlank() }, this@RadioRepository, radioState)
                }
                // false means the radio disconnected or left the pass. null means the 120 s timeout
                // hit, and the retune below still runs in that case.
                if (completed == false) return@launch
                // Go back to the first station when the radio is idle on its band
                if (state.value.connected && state.value.band == firstStation.band && state.value.seekState == 0) {
                    tuneTo(firstStation.band, firstStation.frequencyKhz)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Failures other than cancellation become a user message instead of propagating
                // out of the job.
                showMessage("Station names will update as you listen")
            } finally {
                progress.value = null
            }
        }
    }

    fun stop() = submit {
        cancelScan()
        // STOP_SEEK is sent only when seekState is known and nonzero. A null seekState sends
        // nothing.
        if (state.value.seekState != null && state.value.seekState != 0) send(RadioCommand.STOP_SEEK)
    }

    /**
     * BAND is sent only when the band changes. The frequency is converted to band units by integer
     * division: with a unitKhz of 10, 98 500 kHz is sent as 9850.
     */
    internal suspend fun tuneTo(band: RadioBand, frequency: Int) {
        if (state.value.band != band) send(RadioCommand.BAND, Bundle().apply { putInt("band", band.id) })
        send(RadioCommand.TUNE, Bundle().apply {
            putInt("band", band.id)
            putInt("freq", frequency / band.unitKhz)
        })
    }

    fun tune(text: String) = submit {
        cancelScan()
        val snapshot = state.value
        val band = snapshot.band ?: error("Band unavailable")
        val frequency = band.parse(text)
        // Manual entry needs a known range. A band parse error or an out-of-range value throws
        // here, before any command is sent.
        val range = snapshot.range ?: throw IllegalArgumentException("Tuning range unavailable \u00b7 use Seek or Step")
        if (!range.accepts(frequency)) throw IllegalArgumentException(
            "Enter ${band.format(range.minKhz)}\u2013${band.format(range.maxKhz)}, step ${range.stepKhz} kHz"
        )
        tuneTo(band, frequency)
    }

    fun tuneStation(station: RadioPreset) = submit {
        cancelScan()
        tuneTo(station.band, station.frequencyKhz)
    }

    fun tuneFavorite(station: FavoriteStation) = submit {
        cancelScan()
        tuneTo(station.band, station.frequencyKhz)
    }

    fun toggleFavorite() = submit {
        val snapshot = state.value
        // With no band or a non-positive frequency, nothing is toggled.
        val band = snapshot.band ?: return@submit
        val frequency = snapshot.frequencyKhz?.takeIf { it > 0 } ?: return@submit
        val key = stationKey(band, frequency)
        if (favorites.value.any { it.key == key }) store.remove(key)
        else store.add(FavoriteStation(band, frequency, snapshot.stationName))
    }

    fun addFavorite(station: RadioPreset) = submit {
        store.add(FavoriteStation(station.band, station.frequencyKhz, station.name))
    }

    fun moveFavorite(key: String, position: Int) = submit { store.move(key, position) }

    fun removeFavorite(key: String) = submit { store.remove(key) }

    fun renameFavorite(key: String, name: String) = submit { store.rename(key, name) }

    fun setLogo(key: String, url: String) = submit { store.setLogo(key, url) }

    fun setLogoCountry(code: String) = submit {
        store.setCountry(code)
        // The prefetch key includes the country, so after a change these requests are not held
        // back by the 120 s window of the old country.
        favorites.value.forEach { prefetch(it.name) }
        prefetch(state.value.stationName)
    }

    fun leave() = submit {
        cancelScan()
        pendingScanStop.clear()
        locations.stop()
        // Runs before the backend is disconnected, because RELEASE is sent only while the backend
        // reports connected.
        releaseSource()
        // The reconnect loop is cancelled before disconnecting, so it cannot bring the backend
        // back.
        reconnect?.cancelAndJoin()
        collection?.cancelAndJoin()
        backend?.disconnect()
        // Marks the snapshot disconnected and publishes it, so observers see the radio as offline.
        latestSnapshot = latestSnapshot.copy(connected = false)
        publish()
    }

}
