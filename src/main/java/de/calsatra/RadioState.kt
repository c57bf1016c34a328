/*
 * Derives a readable tuner view from the flat `raw` map and local overrides. Decoded accessors
 * build on each other: `band` feeds `bandIndex`, `rawFrequency` and `frequencyKhz`, and those feed
 * station names, ranges and preset lists. `protocol` picks the keys: V1 reads a packed composite
 * integer and fixed bundles, while other values read per-band keys. Non-null override fields take
 * priority over pushed values.
 */
package de.calsatra

import android.os.Bundle

// Radio state snapshot; `raw` holds the values pushed by the OEM radio service, keyed by property name.
data class RadioState(
    val backend: String = "Disconnected",
    val connected: Boolean = false,
    val status: String = "Connecting to OEM radio…",
    val raw: Map<String, Any?> = emptyMap(),
    val message: String = "",
    val isPlaying: Boolean = false,
    val stationNames: Map<String, String> = emptyMap(),
    val nameObservations: Map<String, StationObservation> = emptyMap(),
    val scanResults: List<RadioPreset> = emptyList(),
    val frequencyOverride: Int? = null,
    val bandOverride: RadioBand? = null,
    val foundOverride: List<RadioPreset>? = null,
    val psOverride: String? = null,
    val rtOverride: String? = null
) {
    fun integer(key: String): Int? = raw[key] as? Int
    /**
     * A non-Int or missing value gives null, not false.
     */
    fun flag(key: String): Boolean? = integer(key)?.let { it != 0 }

    /**
     * Any value other than 0 or 1, or a missing one, yields AUTO, which follows the non-V1 paths
     * below.
     */
    val protocol: Protocol get() = when (integer("info.radio.protocol_version")) {
        0 -> Protocol.V1
        1 -> Protocol.V2
        else -> Protocol.AUTO
    }

    // Composite value: high byte = band id, bits 16..23 = band index, low 16 = raw frequency in band units.
    private val v1Composite get() = integer("data.radio.composite_main_freq")

    val band: RadioBand? get() {
        if (bandOverride != null) return bandOverride
        // Outside V1, `curr_band` is preferred and the composite's top byte is only a fallback.
        return if (protocol == Protocol.V1) RadioBand.fromId(v1Composite?.ushr(24))
        else RadioBand.fromId(integer("data.radio.curr_band")) ?: RadioBand.fromId(v1Composite?.ushr(24))
    }

    /**
     * With a composite of 0x01050000 this yields 5. Outside V1, an unrecognised or null band reads
     * the FM index key.
     */
    val bandIndex: Int? get() = if (protocol == Protocol.V1) v1Composite?.let { (it ushr 16) and 0xff }
    else when (band) {
        RadioBand.FM -> "data.radio.curr_fm_index"
        RadioBand.AM -> "data.radio.curr_am_index"
        RadioBand.OIRT -> "data.radio.curr_orit_index"
        else -> "data.radio.curr_fm_index"
    }.let { integer(it) }

    /**
     * Outside V1, a missing per-band value or a null band falls back to the composite's low 16
     * bits.
     */
    val rawFrequency: Int? get() = if (protocol == Protocol.V1) v1Composite?.and(0xffff)
    else band?.let { integer("data.radio.main_freq_${it.id}") } ?: v1Composite?.and(0xffff)

    /**
     * With a raw value of 9810 and a unitKhz of 10, this gives 98100.
     */
    val frequencyKhz: Int? get() = frequencyOverride ?: rawFrequency?.let { freq -> band?.let { freq * it.unitKhz } }

    /**
     * Priority: live RDS PS bundle whose band-unit frequency matches, then the current PS text
     * when tuned to exactly `khz`, then the stored `stationNames` entry, else empty.
     */
    fun receivedName(stationBand: RadioBand, khz: Int): String {
        val rds = raw["state.radio.rds_ps_info"] as? Bundle
        val receivedStation = if (
            stationBand == this.band &&
            rds?.getInt("freq") == khz / stationBand.unitKhz
        ) {
            cleanStationName(rds.getString("arg_string")).takeIf { it.isNotEmpty() }
        } else {
            null
        }
        val currentStation = if (stationBand == this.band && khz == frequencyKhz) {
            cleanStationName(psOverride ?: raw["data.radio.rds_ps_text"] as? String).takeIf { it.isNotEmpty() }
        } else {
            null
        }
        return receivedStation ?: currentStation ?: stationNames[stationKey(stationBand, khz)].orEmpty()
    }

    val stationName: String get() =
        band?.let { frequencyKhz?.let { khz -> receivedName(it, khz) } }.orEmpty()

    val radioText: String get() =
        cleanRadioText(rtOverride ?: raw["state.radio.rds_text"] as? String)

    /**
     * Only the low 16 bits are kept.
     */
    val seekState: Int? get() = integer("state.radio.seek_state")?.and(0xffff)

    val range: FrequencyRange? get() {
        val b = band ?: return null
        val bundle = if (protocol == Protocol.V1) raw["state.radio.curr_freq_range"] as? Bundle
        else raw["data.radio.range_info_${b.id}"] as? Bundle
        if (bundle == null || !bundle.containsKey("band")) return null
        // Validate the range describes the active band before exposing tuner limits.
        if (bundle.getInt("band") != b.id) return null
        val step = bundle.getInt("step") * b.unitKhz
        val min = bundle.getInt("freqMin") * b.unitKhz
        val max = bundle.getInt("freqMax") * b.unitKhz
        // A non-positive step or max not above min hides the range. Bundle values are in band
        // units and become kHz here.
        return if (step > 0 && max > min) FrequencyRange(b, min, max, step) else null
    }

    /**
     * For list 0, a non-null `foundOverride` wins and keeps its own names only where no received
     * name exists.
     */
    fun stations(listType: Int): List<RadioPreset> {
        val b = band ?: return emptyList()
        // List type 0 may be replaced by a locally found station list.
        foundOverride?.takeIf { listType == 0 }?.let { found ->
            return found.map { it.copy(name = receivedName(it.band, it.frequencyKhz).ifBlank { it.name }) }
        }
        if (protocol == Protocol.V1) {
            val bundle = raw["state.radio.curr_sub_freq_list"] as? Bundle ?: return emptyList()
            // V1 lists are capped at 6 entries and numbered from 1. Items with an unknown band id
            // are dropped, leaving gaps in the numbering.
            val count = bundle.getInt("__bp_size").coerceIn(0, 6)
            return (0 until count).mapNotNull { index ->
                val item = bundle.getBundle("__bp_item_$index")
                val itemBand = item?.let { RadioBand.fromId(it.getInt("band")) }
                item?.takeIf { itemBand != null }?.let {
                    val khz = it.getInt("freq") * itemBand!!.unitKhz
                    RadioPreset(index + 1, itemBand, khz, receivedName(itemBand, khz))
                }
            }
        }
        val bundle = raw["data.radio.list_${b.id}_$listType"] as? Bundle ?: return emptyList()
        // The count is clamped to 0..512. Presets are numbered from 0, and the bundle's stored
        // name is used only when no name was received.
        val count = bundle.getInt("count").coerceIn(0, 512)
        return (0 until count).mapNotNull { index ->
            val khz = bundle.getInt("freq$index") * b.unitKhz
            val name = receivedName(b, khz).ifBlank { cleanStationName(bundle.getString("name$index")) }
            RadioPreset(index, b, khz, name)
        }
    }
}
