/*
 * Folds one radio key/value event into an immutable RadioState by storing it in raw and, when the
 * event carries a usable station name, recording that name and a timestamped observation under a
 * band-and-frequency key.
 */
package de.calsatra

import android.os.Bundle

/**
 * Pure state transition for radio events.
 */
internal fun RadioState.withRadioUpdate(key: String, value: Any?): RadioState {
    var next = copy(raw = raw + (key to value))
    if (next.band != band || next.frequencyKhz != frequencyKhz) {
        // A band or frequency change drops the stored RDS entries, so text from the previous
        // station is not carried over to the new one.
        next = next.copy(raw = next.raw - "data.radio.rds_ps_text" - "state.radio.rds_text" - "state.radio.rds_ps_info")
    }
    val activeBand = next.band ?: return next
    // A ps_info bundle gives its frequency in band units, which are scaled to kHz; for example,
    // freq 9580 with unitKhz 10 gives 95800.
    val stationKhz = when (key) {
        "state.radio.rds_ps_info" -> (value as? Bundle)?.getInt("freq")?.times(activeBand.unitKhz)
        "data.radio.rds_ps_text" -> next.frequencyKhz
        else -> null
    }
    val reportedStationName = when (key) {
        "state.radio.rds_ps_info" -> (value as? Bundle)?.getString("arg_string")
        "data.radio.rds_ps_text" -> value as? String
        else -> null
    }
    val cleanStationName = cleanStationName(reportedStationName)
    // A missing or non-positive frequency, or a name that is empty after cleaning, leaves both
    // name maps unchanged.
    return if (stationKhz == null || stationKhz <= 0 || cleanStationName.isEmpty()) {
        next
    } else {
        // Both maps keep only their last 512 entries in insertion order, and a re-added key keeps
        // its old position.
        next.copy(
            stationNames = (next.stationNames + (stationKey(activeBand, stationKhz) to cleanStationName)).entries.toList().takeLast(512).associate { it.key to it.value },
            nameObservations = (next.nameObservations + (stationKey(activeBand, stationKhz) to StationObservation(cleanStationName, System.currentTimeMillis()))).entries.toList().takeLast(512).associate { it.key to it.value },
        )
    }
}
