package de.calsatra

data class FrequencyRange(
    val band: RadioBand,
    val minKhz: Int,
    val maxKhz: Int,
    val stepKhz: Int
) {
    // True when khz lies within [minKhz, maxKhz] and on the step grid starting at minKhz.
    fun accepts(khz: Int): Boolean {
        // A zero step would make the modulo below throw, so reject it first.
        if (stepKhz <= 0 || khz > maxKhz || khz < minKhz) return false
        return (khz - minKhz) % stepKhz == 0
    }
}
