/*
 * Connects to an OEM car service binder, registers a callback for radio keys and mirrors what it
 * reads into a StateFlow of RadioState. connect must succeed before execute, because execute
 * throws while service is null; disconnect clears the binder, the service and the auto-scan
 * fields. Commands go out through execute as request strings, either synchronous or oneway.
 * Callbacks arrive through accept, which launches on scope to update state. autoScanning and
 * autoStorePosition are shared by execute and accept: during a scan, found stations are collected
 * and, under V2, written into the band's list one position at a time.
 */
package de.calsatra

import android.car.server.ICarCallback
import android.car.server.ICarService
import android.content.Context
import android.os.Bundle
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OemCarServiceRadioBackend(
    private val context: Context,
    private val scope: CoroutineScope,
) : RadioBackend {
    /**
     * Starts from a fresh state tagged OEM_CAR_SERVICE; connect resets the flow to the same value.
     */
    private val mutable = MutableStateFlow(RadioState("OEM_CAR_SERVICE"))
    override val state: StateFlow<RadioState> = mutable.asStateFlow()

    private var binder: IBinder? = null
    private var service: ICarService? = null
    /**
     * Next list position a scanned station is written to, or null when auto-store is off. It is
     * set to 0 only by AUTO_START under V2. It is cleared by disconnect, by stop or tune commands,
     * and when seek state leaves 6.
     */
    private var autoStorePosition: Int? = null
    /**
     * Set by AUTO_START. Cleared when seek state reaches 0, by stop or tune commands and by
     * disconnect. accept drops scan callbacks while it is false.
     */
    private var autoScanning = false
    /**
     * Only marks the state disconnected with a message; binder and service keep their values until
     * connect or disconnect runs.
     */
    private val death = IBinder.DeathRecipient {
        scope.launch {
            mutable.update { it.copy(connected = false, message = "OEM service died; reconnecting…") }
        }
    }

    private val callback = object : ICarCallback.Stub() {
        override fun onCarCallbackSync(
            command: String?,
            arg0: Int,
            arg1: Int,
            text: String?,
            payload: Bundle?,
            arg2: Int,
        ): Int {
            // The synchronous and oneway callbacks both go through accept; the synchronous one
            // always answers 0.
            accept(command, payload)
            return 0
        }

        override fun onCarCallbackOneway(
            command: String?,
            arg0: Int,
            arg1: Int,
            text: String?,
            payload: Bundle?,
            arg2: Int,
        ) = accept(command, payload)

        override fun onCarCallback(command: Int, threshold: Int, payload: Bundle?) = Unit
        override fun onCarGetClientData(command: Int, packageId: Int, payload: Bundle?): Int = 0
    }

    override suspend fun connect() {
        // Running disconnect first means a repeated connect unregisters the earlier callback and
        // death link before registering new ones.
        disconnect()
        mutable.value = RadioState("OEM_CAR_SERVICE")
        val oemBinder = OemAccess.binder() ?: error("OEM car service unavailable")
        // Refuses a binder whose descriptor differs before it is cast to ICarService.
        check(oemBinder.interfaceDescriptor == OemAccess.DESCRIPTOR) {
            "Unexpected car descriptor: ${oemBinder.interfaceDescriptor}"
        }
        binder = oemBinder
        oemBinder.linkToDeath(death, 0)
        val car = ICarService.Stub.asInterface(oemBinder).also { service = it }
        // The registration bundle names this package; key_filter includes
        // callback.radio.search_save_item, the scan callback that accept handles.
        val reg = Bundle().apply {
            putString("package_name", context.packageName)
            putString("name", "CalsaTra")
            putStringArray(
                "key_filter",
                arrayOf(
                    "data.radio.", "state.radio.", "info.radio.",
                    "data.factory.radio_", "state.app.cur_source",
                    "callback.radio.search_save_item",
                ),
            )
            putInt("version", 2)
        }
        check(car.registerCallback(reg, callback)) { "OEM rejected callback registration" }
        // Reads each key in OemAccess.readKeys with its protocol; the resulting map becomes the
        // initial raw state.
        val values = OemAccess.readKeys.mapValues { (key, protocol) ->
            OemAccess.read(car, key, protocol)
        }
        // A reachable binder is not enough: if neither the band nor the main frequency can be
        // read, connect throws and never marks the state connected.
        if (values["data.radio.curr_band"] == null && values["data.radio.composite_main_freq"] == null) {
            error("Binder reachable, but radio state is not readable")
        }
        mutable.update { it.copy(connected = true, message = "Ready to listen", raw = values) }
    }

    override suspend fun disconnect() {
        autoStorePosition = null
        autoScanning = false
        // Wrapped in runCatching so a dead or rejecting service does not stop the remaining
        // cleanup.
        runCatching { service?.unregisterCallback(callback) }
        runCatching { binder?.unlinkToDeath(death, 0) }
        service = null
        binder = null
        mutable.update { it.copy(connected = false) }
    }

    override suspend fun execute(command: RadioCommand, data: Bundle) {
        val car = service ?: error("OEM service disconnected")
        var waitForReply = command.synchronous
        if (command == RadioCommand.AUTO_START) {
            autoScanning = true
            if (state.value.protocol == Protocol.V2) autoStorePosition = 0
            // Clears scan results, the RDS raw keys and the current band's cached names, so
            // results come only from this scan. For example, if the band id is 1, keys starting
            // with "1:" are dropped.
            mutable.update {
                it.copy(
                    scanResults = emptyList(),
                    nameObservations = it.nameObservations.filterKeys { key -> !key.startsWith("${it.band?.id}:") },
                    stationNames = it.stationNames.filterKeys { key -> !key.startsWith("${it.band?.id}:") },
                    raw = it.raw - "state.radio.rds_ps_info" - "data.radio.rds_ps_text" - "state.radio.rds_text",
                )
            }
        }
        // Any command that stops or changes tuning ends both the scan and auto-store.
        if (command in listOf(
                RadioCommand.AUTO_STOP,
                RadioCommand.STOP_SEEK,
                RadioCommand.TUNE,
                RadioCommand.BAND,
                RadioCommand.CYCLE_BAND,
                RadioCommand.RELEASE,
            )
        ) {
            autoStorePosition = null
            autoScanning = false
        }
        val wire = when {
            command == RadioCommand.ACTIVATE -> "request.app.enter_app"
            command == RadioCommand.RELEASE -> "request.app.exit_app"
            else -> "request.radio.${command.wire}"
        }
        // Writes app_id and reason into the caller's bundle; these app requests are always sent
        // synchronously.
        if (command == RadioCommand.ACTIVATE || command == RadioCommand.RELEASE) {
            data.putInt("app_id", 65536)
            data.putString("reason", if (command == RadioCommand.ACTIVATE) "simple" else "CalsaTra user action")
            waitForReply = true
        }
        // V2 list writes are sent oneway; V1 preset positions are limited to 1..6.
        val call = when (command) {
            // Preset writes are refused while the protocol is AUTO. Under V2 they become a oneway
            // set_list_item. Under V1 the original wire is kept and pos is checked; a missing pos
            // reads as 0 and is rejected, as is 7.
            RadioCommand.SAVE_PRESET -> {
                if (state.value.protocol == Protocol.AUTO) error("Protocol unknown; OEM preset writes disabled")
                if (state.value.protocol == Protocol.V2) {
                    waitForReply = false; "request.radio.set_list_item"
                } else {
                    val position = data.getInt("pos")
                    if (position !in 1..6) {
                        throw IllegalArgumentException("V1 preset position must be 1–6")
                    }
                    wire
                }
            }
            RadioCommand.SELECT_PRESET -> {
                if (state.value.protocol == Protocol.AUTO) error("Protocol unknown; OEM preset writes disabled")
                if (state.value.protocol == Protocol.V2) {
                    waitForReply = false; "request.radio.set_list_selected"
                } else {
                    val position = data.getInt("pos")
                    if (position !in 1..6) {
                        throw IllegalArgumentException("V1 preset position must be 1–6")
                    }
                    wire
                }
            }
            else -> wire
        }
        // Clears any earlier message before sending; the result of requestSync is discarded.
        mutable.update { it.copy(message = "") }
        if (waitForReply) car.requestSync(call, 0, 0, null, data, 0)
        else car.requestOneway(call, 0, 0, null, data, 0)
    }

    private fun accept(command: String?, payload: Bundle?) {
        if (command == "callback.radio.search_save_item" && payload != null) {
            // Band and frequency are read from the payload on the callback thread before the
            // coroutine starts.
            val band = payload.getInt("band", -1)
            val frequency = payload.getInt("freq")
            scope.launch {
                try {
                    if (!autoScanning) return@launch
                    val scanBand = RadioBand.fromId(band) ?: return@launch
                    if (frequency <= 0 || scanBand != state.value.band) return@launch
                    // Appends a preset whose position is the current result count and whose
                    // frequency is freq times unitKhz; if unitKhz were 10, freq 8750 would give
                    // 87500 kHz. The list is deduplicated by station key, and only the first 512
                    // entries are kept.
                    mutable.update { current ->
                        current.copy(
                            scanResults = (current.scanResults + RadioPreset(
                                current.scanResults.size, scanBand, frequency * scanBand.unitKhz,
                            )).distinctBy { preset ->
                                stationKey(preset.band, preset.frequencyKhz)
                            }.take(512),
                        )
                    }
                    val storePosition = autoStorePosition ?: return@launch
                    // Writing needs this band's list bundle from raw. Its count is clamped to
                    // 0..512, so storing stops once the position reaches the list size.
                    val currentList = state.value.raw["data.radio.list_${band}_0"] as? Bundle ?: return@launch
                    val count = currentList.getInt("count").coerceIn(0, 512)
                    if (storePosition < 0 || storePosition >= count || frequency <= 0) return@launch
                    // Advance the store position only after the preset was written.
                    val item = Bundle().apply {
                        putInt("band", band); putInt("list_type", 0); putInt("pos", storePosition)
                        putInt("freq0", frequency)
                        putString("name0", state.value.receivedName(scanBand, frequency * scanBand.unitKhz))
                        putInt("style0", 0)
                    }
                    // Under V2 this sends set_list_item oneway. If it throws, the position is not
                    // advanced and a message is shown instead.
                    execute(RadioCommand.SAVE_PRESET, item)
                    autoStorePosition = storePosition + 1
                } catch (e: Exception) {
                    mutable.update { it.copy(message = "Could not save a scanned station") }
                }
            }
            return
        }
        // Otherwise only data-changed events for keys in readKeys are handled.
        if (command != "callback.dm.data_changed" || payload == null) return
        try {
            val key = payload.getString("key") ?: return
            if (key !in OemAccess.readKeys) return
            val value = payload.get("value")
            scope.launch {
                // Seek state is compared on its low 16 bits, so 0x10006 still counts as 6; leaving
                // state 6 stops auto-store.
                if (key == "state.radio.seek_state" && state.value.seekState == 6 &&
                    ((value as? Int)?.and(0xffff) != 6)
                ) autoStorePosition = null
                mutable.update { current ->
                    val base = current.withRadioUpdate(key, value)
                    // V1 scans are found by diffing list 0 before and after the update. A position
                    // whose frequency changed becomes a scan result with an empty name.
                    if (!autoScanning || base.protocol != Protocol.V1 ||
                        key != "state.radio.curr_sub_freq_list"
                    ) base else {
                        val before = current.stations(0).associateBy { it.position }
                        val discovered = base.stations(0)
                            .filter { it.frequencyKhz > 0 }
                            .filterNot { before[it.position]?.frequencyKhz == it.frequencyKhz }
                            .map { it.copy(name = "") }
                        base.copy(
                            scanResults = (base.scanResults + discovered)
                                .distinctBy { preset -> stationKey(preset.band, preset.frequencyKhz) }
                                .take(512),
                        )
                    }
                }
                // Checked after the state update, so seek state 0 ends the scan once the new value
                // is stored.
                if (key == "state.radio.seek_state" && state.value.seekState == 0) autoScanning = false
            }
        } catch (e: Exception) {
            mutable.update { it.copy(message = "A station update could not be read") }
        }
    }
}
