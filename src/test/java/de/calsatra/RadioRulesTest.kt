/*
 * Checks the pure rules under the radio screen. These cover parsing and formatting frequencies per
 * band, grid checks on a tuning range, and how RadioState turns the raw key map of either protocol
 * into band, frequency, range and station lists. Later tests follow RadioState.withRadioUpdate as
 * readings arrive and keep each RDS name tied to the frequency it was heard on. The last test
 * covers the repair, cleanup and code-point cut applied to RDS strings. Robolectric is used here
 * so that real Bundle objects can sit in the raw maps.
 */
package de.calsatra

import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the main screen's jobs rest on: units, ranges, the radio's readings and RDS text. */
@RunWith(RobolectricTestRunner::class)
class RadioRulesTest {
    @Test
    fun bandsParseAndFormatInTheirUnits() {
        // FM input is taken in MHz and held in kHz. Surrounding spaces are ignored and a comma
        // works as the decimal point, so " 98,5 " becomes 98500.
        assertEquals(98500, RadioBand.FM.parse(" 98,5 "))
        assertEquals(1422, RadioBand.AM.parse("1422"))
        // Formatting goes back to MHz with two decimals, so 98500 gives "98.50", while AM stays in
        // whole kHz.
        assertEquals("98.50", RadioBand.FM.format(98500))
        assertEquals("1422", RadioBand.AM.format(1422))
        // Each bad input has its own exception type: too many FM decimals, a fraction in AM,
        // non-numeric text and a negative value.
        assertThrows(IllegalArgumentException::class.java) { RadioBand.FM.parse("98.555") }
        assertThrows(ArithmeticException::class.java) { RadioBand.AM.parse("1.5") }
        assertThrows(NumberFormatException::class.java) { RadioBand.FM.parse("abc") }
        assertThrows(IllegalArgumentException::class.java) { RadioBand.FM.parse("-98.5") }
    }

    @Test
    fun rangeAcceptsOnlyItsGrid() {
        // A range is min, max and step in kHz. A value is accepted only inside the bounds and a
        // whole number of steps from min.
        val range = FrequencyRange(RadioBand.FM, 87500, 108000, 100)
        assertTrue(range.accepts(87500) && range.accepts(108000) && range.accepts(98600))
        // 98550 lies inside the bounds, but 98550 - 87500 = 11050 is not a multiple of 100, so it
        // is refused like the values just outside either end.
        assertFalse(range.accepts(87400) || range.accepts(108100) || range.accepts(98550))
        // A zero step accepts nothing, not even the minimum.
        assertFalse(FrequencyRange(RadioBand.FM, 87500, 108000, 0).accepts(87500))
    }

    /**
     * Builds a Bundle holding each pair as an int extra, the shape the radio's readings take here.
     */
    private fun bundle(vararg values: Pair<String, Int>) = Bundle().apply { values.forEach { (k, v) -> putInt(k, v) } }

    @Test
    fun readsTheV2Keys() {
        // Protocol version 1 reads as V2. AM values such as main_freq_2 = 1422 are taken as kHz
        // unchanged.
        val state = RadioState(raw = mapOf(
            "info.radio.protocol_version" to 1,
            "data.radio.curr_band" to 2,
            "data.radio.main_freq_2" to 1422,
            "data.radio.curr_am_index" to 3,
            "data.radio.range_info_2" to bundle("band" to 2, "freqMin" to 522, "freqMax" to 1620, "step" to 9),
            "data.radio.list_2_1" to bundle("count" to 2, "freq0" to 531, "freq1" to 1422).apply { putString("name0", "Mittel\u0000welle") },
            "data.radio.range_info_0" to bundle("band" to 0, "freqMin" to 8750, "freqMax" to 8750, "step" to 10),
        ))
        assertEquals(Protocol.V2, state.protocol)
        assertEquals(RadioBand.AM, state.band)
        assertEquals(1422, state.frequencyKhz)
        assertEquals(3, state.bandIndex)
        assertEquals(FrequencyRange(RadioBand.AM, 522, 1620, 9), state.range)
        // The list key has the form data.radio.list_<band>_<list>. The NUL inside name0 turns into
        // a space, and the entry with no name gets "".
        assertEquals(listOf(RadioPreset(0, RadioBand.AM, 531, "Mittel welle"), RadioPreset(1, RadioBand.AM, 1422, "")), state.stations(1))
        // A range without span, or for another band, is no range.
        assertNull(state.copy(raw = state.raw + ("data.radio.curr_band" to 0) + ("data.radio.main_freq_0" to 9850)).range)
        // Here the AM range key holds a bundle whose own band is FM, which is rejected as well.
        assertNull(state.copy(raw = state.raw + ("data.radio.range_info_2" to bundle("band" to 0, "freqMin" to 1, "freqMax" to 2, "step" to 1))).range)
        // Found stations replace list 0 only, named from what was received.
        val found = state.copy(foundOverride = listOf(RadioPreset(0, RadioBand.AM, 1422)), stationNames = mapOf("2:1422" to "Weltradio"))
        assertEquals(listOf(RadioPreset(0, RadioBand.AM, 1422, "Weltradio")), found.stations(0))
        // List 1 still comes from the raw key, with both presets intact.
        assertEquals(2, found.stations(1).size)
    }

    @Test
    fun readsTheV1Composite() {
        // V1 presets arrive as one bundle with a size and __bp_item_N entries. The declared size
        // of 9 exceeds the three items present without causing a failure.
        val list = Bundle().apply {
            putInt("__bp_size", 9)
            putBundle("__bp_item_0", bundle("band" to 1, "freq" to 6800))
            putBundle("__bp_item_1", bundle("band" to 7, "freq" to 100))
            putBundle("__bp_item_2", bundle("band" to 1, "freq" to 7010))
        }
        // In V1 the packed composite_main_freq decides band, index and frequency, so curr_band 0
        // is not what the state reports.
        val state = RadioState(raw = mapOf(
            "info.radio.protocol_version" to 0,
            "data.radio.composite_main_freq" to 0x01022A30,
            "data.radio.curr_band" to 0,
            "state.radio.curr_freq_range" to bundle("band" to 1, "freqMin" to 6580, "freqMax" to 7400, "step" to 3),
            "state.radio.curr_sub_freq_list" to list,
        ))
        assertEquals(Protocol.V1, state.protocol)
        assertEquals(RadioBand.OIRT, state.band)
        assertEquals(2, state.bandIndex)
        assertEquals(108000, state.frequencyKhz)
        // The OIRT range bundle is scaled by ten: 6580 becomes 65800 and a step of 3 becomes 30.
        assertEquals(FrequencyRange(RadioBand.OIRT, 65800, 74000, 30), state.range)
        // Item 1 belongs to another band and is dropped. The other items keep a position one above
        // their item number, giving 1 and 3.
        assertEquals(listOf(1 to 68000, 3 to 70100), state.stations(0).map { it.position to it.frequencyKhz })
    }

    @Test
    fun radioUpdatesKeepNamesWithTheirStation() {
        // FM raw values are tens of kHz, so 8850 is the station "0:88500". The RDS name is trimmed
        // and loses its zero-width space, and it is recorded as an observation for that station.
        val tuned = RadioState(raw = mapOf("info.radio.protocol_version" to 1, "data.radio.curr_band" to 0, "data.radio.main_freq_0" to 8850))
            .withRadioUpdate("data.radio.rds_ps_text", " Radio\u200B Nord ")
        assertEquals("Radio Nord", tuned.stationName)
        assertEquals("Radio Nord", tuned.nameObservations["0:88500"]?.name)
        // Retuning clears the shown name and drops the old RDS text from raw, so the old name
        // cannot appear on 94100.
        val moved = tuned.withRadioUpdate("data.radio.main_freq_0", 9410)
        assertEquals("", moved.stationName)
        assertFalse("data.radio.rds_ps_text" in moved.raw)
        // A name reported with its own frequency, 10170 or 101700 kHz, is stored for that station
        // rather than the tuned one.
        val heard = moved.withRadioUpdate("state.radio.rds_ps_info", Bundle().apply { putInt("freq", 10170); putString("arg_string", "Antenne") })
        assertEquals("Antenne", heard.stationNames["0:101700"])
        assertEquals("Antenne", heard.receivedName(RadioBand.FM, 101700))
        // Text that cleans to blank, here a NUL and a space, leaves the stored names unchanged.
        assertEquals(heard.stationNames, heard.withRadioUpdate("data.radio.rds_ps_text", "\u0000 ").stationNames)
    }

    @Test
    fun rdsTextIsRepairedCleanedAndCut() {
        // UTF-8 bytes that were read as Latin-1 are turned back into the intended characters, and
        // text that is already correct passes through unchanged.
        assertEquals("Bärenstark", fixRdsMojibake("BÃ¤renstark"))
        assertEquals("Bär", fixRdsMojibake("Bär"))
        // Text wrongly re-encoded twice is repaired in two rounds.
        assertEquals("Bär", fixRdsMojibake(String("Ã¤".toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1).let { "B${it}r" }))
        // NUL becomes a space; bidi and control characters, line breaks among them, are dropped.
        assertEquals("A BC", sanitizeRdsText("A\u0000B\u202E\n\tC", 10))
        // The cut counts code points and never splits a surrogate pair.
        assertEquals("ab \uD83D\uDE00", sanitizeRdsText("ab \uD83D\uDE00x", 4))
        // With a limit of 3 code points the cut keeps "ab " and the result ends as "ab", without
        // the space.
        assertEquals("ab", sanitizeRdsText("ab \uD83D\uDE00", 3))
        // A null input reads as the empty string.
        assertEquals("", sanitizeRdsText(null, 8))
        // Station names are cut to 100 characters.
        assertEquals(100, cleanStationName("x".repeat(300)).length)
    }
}
