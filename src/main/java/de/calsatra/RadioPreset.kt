/*
 * Stores one preset station: slot position, band, kHz frequency, optional name.
 */
package de.calsatra

data class RadioPreset(
    val position: Int,
    val band: RadioBand,
    val frequencyKhz: Int,
    val name: String = ""
)
