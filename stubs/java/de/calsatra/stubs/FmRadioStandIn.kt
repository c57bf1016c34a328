package de.calsatra.stubs

import android.car.service.radio.IRadioClientCallback
import android.car.service.radio.IRadioServiceAIDL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the head unit's FM radio service (a device), bound for FmRadioAidlBackend.intent()
 * by Host.boot. It tunes, steps and seeks in 10 kHz units over a small table of FM stations on air
 * and calls the registered client back with the frequency, its station list and the RDS message.
 */
class FmRadioStandIn(private var frequency: Int = 8850) : IRadioServiceAIDL.Stub() {
    val onAir = mapOf(8850 to "Radio Nord", 9410 to "Jazzwelle", 10170 to "Antenne Sued")
    var playing = false
        private set
    private var callback: IRadioClientCallback? = null
    private var tunes = 0
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "fm-stand-in").apply { isDaemon = true } }

    @Synchronized override fun registerClientCallback(callback: IRadioClientCallback?) {
        this.callback = callback
        callback?.getItemList(onAir.keys.sorted().toIntArray())
        if (frequency > 0) tune(frequency)
    }

    @Synchronized override fun unRegisterClientCallback(callback: IRadioClientCallback?) {
        if (this.callback?.asBinder() == callback?.asBinder()) this.callback = null
    }

    @Synchronized override fun onResume() { playing = true }

    @Synchronized override fun onDestroy() { playing = false }

    @Synchronized override fun sendMainFreq(frequency10KHz: Int) = tune(frequency10KHz)

    @Synchronized override fun onStep(direction: Int) {
        val next = frequency + if (direction == 1) 10 else -10
        tune(if (next > 10800) 8750 else if (next < 8750) 10800 else next)
    }

    @Synchronized override fun sendSeekSearch(frequency10KHz: Int, down: Boolean) {
        val stations = onAir.keys.sorted()
        val target = if (down) stations.lastOrNull { it < frequency10KHz } ?: stations.last()
        else stations.firstOrNull { it > frequency10KHz } ?: stations.first()
        tune(target)
    }

    /** Reports the frequency at once and the station's RDS name and text a moment later. */
    private fun tune(frequency10KHz: Int) {
        frequency = frequency10KHz
        val token = ++tunes
        callback?.getRadioFreq(frequency10KHz)
        worker.schedule({
            synchronized(this) { if (token == tunes) callback?.getRdsMessage("", onAir[frequency10KHz].orEmpty()) }
        }, 150, TimeUnit.MILLISECONDS)
    }
}
