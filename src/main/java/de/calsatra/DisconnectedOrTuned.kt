/*
 * True when the radio is disconnected or already on the preset's frequency.
 */
package de.calsatra

internal fun RadioState.isDisconnectedOrTuned(station: RadioPreset): Boolean = !connected || frequencyKhz == station.frequencyKhz
