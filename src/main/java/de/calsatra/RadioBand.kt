/*
 * Maps band ids to labels and converts integer kHz to and from text: FM and OIRT as MHz, AM as
 * whole kHz.
 */
package de.calsatra

import java.math.BigDecimal
import java.util.Locale

/** OEM band identifiers and their fixed-point frequency units. */
enum class RadioBand(val id: Int, val label: String, val unitKhz: Int) {
    FM(0, "FM", 10),
    OIRT(1, "OIRT", 10),
    AM(2, "AM", 1);

    fun format(khz: Int): String = if (this == AM) khz.toString() else "%.2f".format(Locale.ROOT, khz / 1000.0)

    fun parse(text: String): Int {
        val decimal = BigDecimal(text.trim().replace(',', '.'))
        val khz = if (this == AM) decimal else decimal.multiply(BigDecimal(1000))
        val value = khz.intValueExact()
        // For example, FM "87.505" gives 87505, which is not a multiple of 10 and is rejected.
        require(value > 0 && value % unitKhz == 0) { "Frequency is not representable in OEM units" }
        return value
    }

    companion object {
        fun fromId(id: Int?) = entries.firstOrNull { it.id == id }
    }
}
