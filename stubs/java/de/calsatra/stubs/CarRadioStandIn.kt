/*
 * Keeps every device value in one map, seeded at construction from OemAccess.readKeys by type code
 * and then with per-band start frequencies, ranges, empty preset lists and two presets, before
 * tuning to 8850 on band 0. After construction, every change goes through set, which writes the
 * map and pushes one callback.dm.data_changed to the single registered callback, if any.
 * requestSync dispatches on the command name, and its tuning paths end in tune, which bumps tunes
 * and schedules announce 150 ms later on one daemon worker, so only the latest tune reports its
 * RDS name and text. Seek, search and scan steps are scheduled with the generation value seen at
 * the time and do nothing once a later request.radio command, other than the _on toggles,
 * pty_sel_index or set_list_item, has raised it. Scheduled work takes the same lock as the
 * synchronized methods, and requestOneway runs requestSync and drops its result.
 */
package de.calsatra.stubs

import android.car.server.ICarCallback
import android.car.server.ICarService
import android.os.Bundle
import de.calsatra.OemAccess
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the car's OEM radio service (a head unit device), registered as system service
 * "car". It speaks protocol V2 with a built-in tuner: holds a value for each key the app reads,
 * answers request.dm.get_value, carries out the request.app.* and request.radio.* commands on a
 * small table of stations on air, and reports every change through callback.dm.data_changed.
 * Host.boot registers it.
 */
class CarRadioStandIn(val onAir: List<OnAir> = STATIONS) : ICarService.Stub() {
    data class OnAir(val band: Int, val freq: Int, val name: String, val text: String)

    companion object {
        val STATIONS = listOf(
            OnAir(0, 8850, "Radio Nord", "Nachrichten zur vollen Stunde"),
            OnAir(0, 9410, "Jazzwelle", "Jazz rund um die Uhr"),
            OnAir(0, 10170, "Antenne Sued", "Die besten Hits"),
            OnAir(0, 10420, "Kultur Eins", "Hörspiel am Abend"),
            OnAir(1, 6800, "Volna", "Muzyka"),
            OnAir(2, 531, "Mittelwelle", "Wetter"),
            OnAir(2, 1422, "Weltradio", "World news"),
        )
    }

    private val ranges = mapOf(0 to intArrayOf(8750, 10800, 10), 1 to intArrayOf(6580, 7400, 3), 2 to intArrayOf(522, 1620, 9))
    private val values = HashMap<String, Any?>()
    private var callback: ICarCallback? = null
    /** Counts the app's tuner commands and the tunes, so a pending seek, search or name report can see it is stale. */
    private var generation = 0
    private var tunes = 0
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "car-stand-in").apply { isDaemon = true } }

    init {
        OemAccess.readKeys.forEach { (key, type) -> values[key] = when (type) { 2 -> 0; 6 -> ""; else -> Bundle() } }
        values["info.radio.protocol_version"] = 1
        values["data.radio.curr_list_type"] = 1
        values["data.radio.pty_on"] = 1
        values["data.radio.af_on"] = 1
        ranges.forEach { (band, range) ->
            values["data.radio.main_freq_$band"] = range[0]
            values["data.radio.range_info_$band"] = Bundle().apply {
                putInt("band", band); putInt("freqMin", range[0]); putInt("freqMax", range[1]); putInt("step", range[2])
            }
            values["data.radio.list_${band}_0"] = slots(12)
            values["data.radio.list_${band}_1"] = slots(6)
            values["data.radio.list_select_${band}_1"] = -1
        }
        // Two presets of the radio's own, which the app imports as its first favorites.
        listOf(0 to 9410, 1 to 10420).forEach { (pos, freq) ->
            (values["data.radio.list_0_1"] as Bundle).apply { putInt("freq$pos", freq); putString("name$pos", "") }
        }
        tune(0, 8850)
    }

    private fun slots(count: Int) = Bundle().apply {
        putInt("count", count)
        repeat(count) { putInt("freq$it", 0); putString("name$it", ""); putInt("style$it", 0) }
    }

    @Synchronized fun value(key: String): Any? = values[key]

    private val band get() = values["data.radio.curr_band"] as Int
    private fun freq(band: Int = this.band) = values["data.radio.main_freq_$band"] as Int

    /** Changes a value on the device's side and reports it, as the head unit does. */
    @Synchronized fun set(key: String, value: Any?) {
        values[key] = value
        callback?.onCarCallbackOneway("callback.dm.data_changed", 0, 0, null, Bundle().apply { put(key, value) }, 0)
    }

    private fun Bundle.put(key: String, value: Any?) {
        putString("key", key)
        when (value) {
            is Int -> putInt("value", value)
            is String -> putString("value", value)
            is Bundle -> putBundle("value", value)
        }
    }

    /** Tunes at once; the station's RDS name and text follow a moment later, as from a real tuner. */
    @Synchronized private fun tune(band: Int, freq: Int) {
        val token = ++tunes
        if (band != this.band) set("data.radio.curr_band", band)
        set("data.radio.main_freq_$band", freq)
        later(150) { if (token == tunes) announce() }
    }

    /** Reports the tuned station's RDS name and radio text, as they are received. */
    private fun announce() {
        val station = onAir.firstOrNull { it.band == band && it.freq == freq() }
        set("data.radio.rds_ps_text", station?.name.orEmpty())
        set("state.radio.rds_text", station?.text.orEmpty())
    }

    private fun later(millis: Long, action: () -> Unit) {
        worker.schedule({ synchronized(this) { action() } }, millis, TimeUnit.MILLISECONDS)
    }

    private fun stations(band: Int) = onAir.filter { it.band == band }.sortedBy { it.freq }

    @Synchronized override fun requestSync(command: String, arg0: Int, arg1: Int, text: String?, payload: Bundle?, arg2: Int): Int {
        val data = payload ?: Bundle()
        val name = command.removePrefix("request.radio.")
        if (name != command && !name.endsWith("_on") && name != "pty_sel_index" && name != "set_list_item") generation++
        when (name) {
            "request.dm.get_value" -> data.put(data.getString("key").orEmpty(), values[data.getString("key")])
            "request.app.enter_app" -> set("state.app.cur_source", 65536)
            "request.app.exit_app" -> set("state.app.cur_source", 0)
            "set_main_freq" -> tune(data.getInt("band"), data.getInt("freq"))
            "switch_to_band" -> tune(data.getInt("band"), freq(data.getInt("band")))
            "switch_band" -> ((band + 1) % 3).let { tune(it, freq(it)) }
            "step_next", "step_prev" -> {
                val (min, max, step) = ranges.getValue(band).toList()
                val next = freq() + if (command.endsWith("next")) step else -step
                tune(band, if (next > max) min else if (next < min) max else next)
            }
            "seek_next", "seek_prev" -> {
                val up = command.endsWith("next")
                val list = stations(band)
                val target = (if (up) list.firstOrNull { it.freq > freq() } ?: list.firstOrNull()
                else list.lastOrNull { it.freq < freq() } ?: list.lastOrNull()) ?: return -1
                val token = generation
                set("state.radio.seek_state", if (up) 1 else 2)
                later(400) { if (token == generation) { tune(band, target.freq); set("state.radio.seek_state", 0) } }
            }
            "seek_stop", "stop_search", "stop_scan" -> { set("state.radio.seek_state", 0) }
            "start_search" -> {
                val token = generation
                val list = stations(band)
                set("state.radio.seek_state", 6)
                list.forEachIndexed { index, station ->
                    later(200L * (index + 1)) {
                        if (token == generation) callback?.onCarCallbackOneway("callback.radio.search_save_item", 0, 0, null,
                            Bundle().apply { putInt("band", station.band); putInt("freq", station.freq) }, 0)
                    }
                }
                later(200L * (list.size + 1)) { if (token == generation) set("state.radio.seek_state", 0) }
            }
            "start_scan" -> {
                val token = generation
                val list = stations(band)
                set("state.radio.seek_state", 7)
                list.forEachIndexed { index, station ->
                    later(1000L * index + 100) { if (token == generation) tune(band, station.freq) }
                }
                later(1000L * list.size + 100) { if (token == generation) set("state.radio.seek_state", 0) }
            }
            "af_on", "ta_on", "st_on", "loc_on", "pty_on" -> "data.radio.$name".let { set(it, 1 - (values[it] as Int)) }
            "pty_sel_index" -> set("data.radio.pty_sel_index", data.getInt("index"))
            "channel_next", "channel_prev" -> {
                val list = values["data.radio.list_${band}_1"] as Bundle
                val used = (0 until list.getInt("count")).filter { list.getInt("freq$it") > 0 }
                if (used.isEmpty()) return -1
                val current = used.indexOf(values["data.radio.list_select_${band}_1"] as Int)
                val next = if (command.endsWith("next")) used[(current + 1) % used.size]
                else used[(if (current <= 0) used.size else current) - 1]
                select(band, next)
            }
            "set_list_selected" -> select(data.getInt("band"), data.getInt("pos"))
            "set_list_item" -> {
                val key = "data.radio.list_${data.getInt("band")}_${data.getInt("list_type")}"
                val list = Bundle(values[key] as? Bundle ?: return -1)
                val pos = data.getInt("pos")
                if (pos !in 0 until list.getInt("count")) return -1
                list.putInt("freq$pos", data.getInt("freq0"))
                list.putString("name$pos", data.getString("name0").orEmpty())
                list.putInt("style$pos", data.getInt("style0"))
                set(key, list)
            }
            else -> return -1
        }
        return 0
    }

    private fun select(band: Int, pos: Int) {
        val freq = (values["data.radio.list_${band}_1"] as Bundle).getInt("freq$pos")
        if (freq <= 0) return
        set("data.radio.list_select_${band}_1", pos)
        set("state.radio.curr_select_pos", pos)
        tune(band, freq)
    }

    override fun requestOneway(command: String, arg0: Int, arg1: Int, text: String?, payload: Bundle?, arg2: Int) {
        requestSync(command, arg0, arg1, text, payload, arg2)
    }

    @Synchronized override fun registerCallback(registration: Bundle?, callback: ICarCallback?): Boolean {
        this.callback = callback
        val token = tunes
        later(150) { if (token == tunes) announce() }
        return callback != null
    }

    @Synchronized override fun unregisterCallback(callback: ICarCallback?) {
        if (this.callback?.asBinder() == callback?.asBinder()) this.callback = null
    }
}
