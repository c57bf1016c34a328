/*
 * Adapts an FM radio service, reached through a bound Android AIDL interface, to the RadioBackend
 * contract and publishes everything it learns as one StateFlow of RadioState. connect binds the
 * service on the main thread, waits up to four seconds for the binder, checks its interface
 * descriptor, then registers a callback whose frequency, station-list and RDS reports are folded
 * into the state flow. execute maps RadioCommand values onto service calls and needs a prior
 * successful connect, because it reads the shared service field. disconnect unregisters, unbinds
 * and clears the connection and service fields, and connect calls it first so an earlier binding
 * is dropped before a new one is made.
 */
package de.calsatra

import android.car.service.radio.IRadioClientCallback
import android.car.service.radio.IRadioServiceAIDL
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class FmRadioAidlBackend(
    private val context: Context,
    private val oemConfiguration: Map<String, Any?> = emptyMap(),
) : RadioBackend {
    /**
     * Placeholder state until connect replaces it with a fresh one that also carries
     * oemConfiguration in raw.
     */
    private val mutable = MutableStateFlow(
        RadioState(backend = "FM_RADIO_AIDL", bandOverride = RadioBand.FM),
    )
    override val state: StateFlow<RadioState> = mutable.asStateFlow()

    private var connection: ServiceConnection? = null
    private var service: IRadioServiceAIDL? = null

    private val callback = object : IRadioClientCallback.Stub() {
        override fun getRadioFreq(frequency10KHz: Int) = updateFrequency(frequency10KHz)
        override fun getRadioMainfreq(frequency10KHz: Int) = updateFrequency(frequency10KHz)
        // Channels arrive in 10 kHz units and become indexed FM presets in kHz, so 8750 becomes
        // 87500. A null array counts as empty, and only the first 512 entries are kept.
        override fun getItemList(stations: IntArray?) = mutable.update { state ->
            state.copy(
                foundOverride = (stations ?: IntArray(0)).take(512).mapIndexed { index, value ->
                    RadioPreset(index, RadioBand.FM, value * 10)
                },
            )
        }
        // The name is recorded against a station key only when both a current frequency and a
        // non-empty cleaned name exist. Otherwise only the PS and RT overrides change.
        override fun getRdsMessage(radioText: String?, stationName: String?) = mutable.update { state ->
            val name = cleanStationName(stationName)
            val frequency = state.frequencyKhz
            val stationNames = if (frequency != null && name.isNotEmpty()) {
                state.stationNames + (stationKey(RadioBand.FM, frequency) to name)
            } else state.stationNames
            val observations = if (frequency != null && name.isNotEmpty()) {
                state.nameObservations + (stationKey(RadioBand.FM, frequency) to
                    StationObservation(name, System.currentTimeMillis()))
            } else state.nameObservations
            // takeLast(512) keeps the last 512 observations in map iteration order. psOverride is
            // written even when the cleaned name is empty.
            state.copy(
                stationNames = stationNames,
                nameObservations = observations.entries.toList().takeLast(512).associate { it.key to it.value },
                psOverride = name,
                rtOverride = cleanRadioText(radioText),
            )
        }
        // Echoes the service's usable flag back unchanged.
        override fun isUsable(frequency10KHz: Int, usable: Boolean): Boolean = usable
    }

    /**
     * Converts 10 kHz units to kHz, so 10170 becomes 101700 kHz. Zero and negative reports are
     * ignored.
     */
    private fun updateFrequency(frequency10KHz: Int) {
        if (frequency10KHz <= 0) return
        mutable.update { state ->
            val changed = state.frequencyKhz != frequency10KHz * 10
            // A repeated report keeps the current RDS text. A real change clears PS, RT and the
            // raw PS entry, so text from the previous station does not linger on the new one.
            if (!changed) {
                state
            } else {
                state.copy(
                    frequencyOverride = frequency10KHz * 10,
                    psOverride = "",
                    rtOverride = "",
                    raw = state.raw - "state.radio.rds_ps_info",
                )
            }
        }
    }

    override suspend fun connect() {
        disconnect()
        mutable.value = RadioState(backend = "FM_RADIO_AIDL", raw = oemConfiguration, bandOverride = RadioBand.FM)
        val binder = CompletableDeferred<IBinder>()
        val serviceConnection = object : ServiceConnection {
            // Only the first connect result completes the deferred. A later disconnect just marks
            // the state and does not fail the pending await.
            override fun onServiceConnected(name: ComponentName, binding: IBinder) { binder.complete(binding) }
            override fun onServiceDisconnected(name: ComponentName) =
                mutable.update { it.copy(connected = false, message = "FM service disconnected") }
            override fun onNullBinding(name: ComponentName) { binder.completeExceptionally(IllegalStateException("FM service returned null binding")) }
            override fun onBindingDied(name: ComponentName) {
                binder.completeExceptionally(IllegalStateException("FM binding died"))
                mutable.update { it.copy(connected = false) }
            }
        }
        // Stored before binding so the disconnect in the catch block can unbind a half-finished
        // attempt.
        connection = serviceConnection
        try {
            val bound = withContext(Dispatchers.Main) {
                context.bindService(intent(), serviceConnection, Context.BIND_AUTO_CREATE)
            }
            if (!bound) throw IllegalStateException("FM service unavailable or binding denied")
            // After 4000 ms withTimeout throws. The catch block then disconnects and rethrows.
            val raw = withTimeout(4_000) { binder.await() }
            // Rejects a binder that implements some other interface before it is cast with
            // asInterface.
            if (raw.interfaceDescriptor != DESCRIPTOR) {
                throw IllegalStateException("Unexpected FM descriptor: ${raw.interfaceDescriptor}")
            }
            val interfaceObject = IRadioServiceAIDL.Stub.asInterface(raw)
            service = interfaceObject
            interfaceObject.registerClientCallback(callback)
            mutable.update { it.copy(connected = true, message = "FM service connected · press Listen to activate") }
        } catch (error: Exception) {
            disconnect()
            throw error
        }
    }

    override suspend fun disconnect() {
        // Failures are swallowed so a dead remote cannot stop the unbind and field reset below.
        runCatching { service?.unRegisterClientCallback(callback) }
        connection?.let { existing ->
            withContext(Dispatchers.Main) {
                runCatching { context.unbindService(existing) }
            }
        }
        connection = null
        service = null
        mutable.update { it.copy(connected = false) }
    }

    override suspend fun execute(command: RadioCommand, data: Bundle) {
        // Fails fast when connect has not completed or disconnect has cleared the service.
        val active = service ?: throw IllegalStateException("FM service disconnected")
        when (command) {
            RadioCommand.ACTIVATE -> active.onResume()
            RadioCommand.RELEASE -> active.onDestroy()
            RadioCommand.TUNE -> {
                // Only band 0 is accepted. The freq value is passed through unchanged.
                if (data.getInt("band") != 0) throw IllegalArgumentException("Alternative FM service only supports FM")
                active.sendMainFreq(data.getInt("freq"))
            }
            RadioCommand.STEP_UP -> active.onStep(1)
            // The step direction is encoded as 1 for up and 0 for down.
            RadioCommand.STEP_DOWN -> active.onStep(0)
            RadioCommand.SEEK_UP, RadioCommand.SEEK_DOWN -> {
                val frequency = state.value.frequencyKhz
                    ?: throw IllegalStateException("Wait for a confirmed frequency before seeking")
                // Converts kHz back to 10 kHz units, for example 101700 to 10170. The code retunes
                // there first, then starts the seek with a flag that is true for SEEK_DOWN.
                val raw = frequency / 10
                active.sendMainFreq(raw)
                active.sendSeekSearch(raw, command == RadioCommand.SEEK_DOWN)
            }
            else -> throw IllegalStateException("${command.name} is not exposed by the verified FM AIDL interface")
        }
    }

    companion object {
        const val PACKAGE = "com.android.fmradio"
        const val ACTION = "$PACKAGE.IFmRadioService"
        const val DESCRIPTOR = "android.car.service.radio.IRadioServiceAIDL"

        /**
         * An explicit intent: the action is limited to the service package.
         */
        fun intent(): Intent = Intent(ACTION).setPackage(PACKAGE)
    }
}
