/*
 * Reads values from the platform car service over Binder. binder() fetches the service registered
 * as "car" through reflection on ServiceManager. read() sends one key with its type code, as
 * listed in readKeys, as a synchronous "request.dm.get_value" request and takes the answer from
 * the same bundle.
 */
package de.calsatra

import android.car.server.ICarService
import android.os.Bundle
import android.os.IBinder

object OemAccess {
	const val DESCRIPTOR = "android.car.server.ICarService"

	// Value type of each car service key, as passed to read().
	val readKeys: Map<String, Int> = buildMap {
		listOf(
			"info.radio.protocol_version",
			"data.factory.radio_in_out_type",
			"data.factory.radio_area",
			"data.factory.radio_fm_100k_on",
			"data.factory.radio_auto_antenna",
			"data.factory.radio_entrance",
			"data.radio.curr_band",
			"data.radio.composite_main_freq",
			"data.radio.curr_fm_index",
			"data.radio.curr_am_index",
			"data.radio.curr_orit_index",
			"data.radio.curr_list_type",
			"state.radio.seek_state",
			"state.radio.curr_select_pos",
			"state.radio.pty_recv_index",
			"data.radio.pty_sel_index",
			"state.app.cur_source",
		).forEach { put(it, 2) }
		listOf("af", "ta", "st", "loc", "pty").forEach {
			put("data.radio.${it}_on", 2)
		}
		listOf("af", "ta", "st", "tp", "pty").forEach {
			put("state.radio.${it}_signal", 2)
		}
		put("data.radio.rds_ps_text", 6)
		put("state.radio.rds_text", 6)
		put("state.radio.rds_ps_info", 7)
		put("state.radio.curr_freq_range", 7)
		put("state.radio.curr_sub_freq_list", 7)
		// Adds per-band keys for bands 0 to 2 and list keys for areas 0 and 1, for example
		// "data.radio.list_select_1_0", giving 18 keys in all.
		for (band in 0..2) {
			put("data.radio.main_freq_$band", 2)
			put("data.radio.range_info_$band", 7)
			for (area in 0..1) {
				put("data.radio.list_${band}_$area", 7)
				put("data.radio.list_select_${band}_$area", 2)
			}
		}
	}

	fun binder(): IBinder? {
		val service = Class.forName("android.os.ServiceManager")
			.getMethod("getService", String::class.java)
			.invoke(null, "car")
		// Yields null when the lookup returns nothing or an object that is not an IBinder.
		return service as? IBinder
	}

	fun read(service: ICarService, key: String, type: Int): Any? {
		val bundle = Bundle().apply {
			putString("key", key)
			putInt("type", type)
		}
		service.requestSync("request.dm.get_value", 0, 0, null, bundle, 0)
		// The answer is read back from the request bundle, so a missing "value" entry gives null.
		return bundle["value"]
	}
}
