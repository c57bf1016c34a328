/*
 * Stores one saved station as band, frequency in kHz and name.
 */
package de.calsatra

data class FavoriteStation(
    val band: RadioBand,
    val frequencyKhz: Int,
    val name: String
) {
    /**
     * Rebuilt by stationKey on each read and, with no backing field, not part of equals or
     * hashCode.
     */
    val key: String get() = stationKey(band, frequencyKhz)
}
