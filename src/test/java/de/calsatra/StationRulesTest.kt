/*
 * Checks the matching and storage rules behind favorites and logos. StationNameMatcher normalizes
 * names, rejects placeholder names and bad country codes, and picks a logo by exact name or by
 * longest word prefix. StationStore keeps favorites, imports presets once, remembers heard names
 * and scan results, and reads back what it wrote. Heard names and scans count as fresh by age,
 * measured against STATION_TTL_MS, and by distance from where they were heard. Every StationStore
 * here works over the application's "stations" preferences.
 */
package de.calsatra

import android.content.Context
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of name matching, the station store and freshness that favorites and logos rest on. */
@RunWith(RobolectricTestRunner::class)
class StationRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Builds a StationLogo with country DE and a URL derived from the id, unless these are given.
     */
    private fun logo(name: String, id: String, country: String = "DE", url: String = "https://x/$id.png") = StationLogo(name, url, country, id)

    @Test
    fun namesAreNormalizedAndPlaceholdersAreUnknown() {
        // Normalizing lowercases, folds ä to a, and drops spaces and punctuation, so "Bär FM!"
        // becomes "barfm".
        assertEquals("barfm", StationNameMatcher.normalize("Bär FM!"))
        assertTrue(StationNameMatcher.isKnown("Radio Nord"))
        // Each of these counts as unknown: a generic word, frequency text, a single letter, dashes
        // only, or more than 128 characters.
        listOf("Radio", "FM 104.3", "98MHz", "unbekannt", "x", "-- --", "a".repeat(129)).forEach {
            assertFalse(it, StationNameMatcher.isKnown(it))
        }
        // A country code is trimmed and uppercased. Three letters, or a non-ASCII letter, give
        // null.
        assertEquals("DE", StationNameMatcher.country(" de "))
        assertNull(StationNameMatcher.country("DEU"))
        assertNull(StationNameMatcher.country("Ö1"))
    }

    @Test
    fun chooseTakesExactThenTheLongestWordPrefixAndRefusesAmbiguity() {
        val stations = listOf(logo("Antenne", "1"), logo("Antenne Bayern", "2"), logo("Antenne Bayern", "2", "AT"), logo("Jazz", "3"))
        // Case is ignored in both the name and the country. The AT copy of "Antenne Bayern" is
        // outside the country, so it cannot make the match ambiguous.
        assertEquals("2", StationNameMatcher.choose("antenne bayern", "de", stations)?.stationId)
        // Without an exact match, the longest whole-word prefix wins. "Antenne Bayern Oldies"
        // takes id 2 over "Antenne", and "Antenne Sued" falls back to "Antenne".
        assertEquals("2", StationNameMatcher.choose("Antenne Bayern Oldies", "DE", stations)?.stationId)
        assertEquals("1", StationNameMatcher.choose("Antenne Sued", "DE", stations)?.stationId)
        // "Antenne1" does not begin with "Antenne" as a whole word, so nothing matches.
        assertNull(StationNameMatcher.choose("Antenne1", "DE", stations))
        // Two logos with the same name and different ids are ambiguous and give null. So do a logo
        // without a URL and an invalid country.
        assertNull(StationNameMatcher.choose("Jazz", "DE", stations + logo("Jazz", "4")))
        assertNull(StationNameMatcher.choose("Jazz", "DE", listOf(logo("Jazz", "3", url = ""))))
        assertNull(StationNameMatcher.choose("Jazz", "XX1", stations))
        // Queries start with the name as given, then add variants. A multi-word name also tries
        // its shorter leading words, so "Radio Nord Mitte" yields "Radio Nord".
        assertEquals(listOf("SWR3 Radio", "swr3", "swr 3", "SWR3"), StationNameMatcher.queries("SWR3 Radio"))
        assertEquals(listOf("Radio Nord Mitte", "Radio Nord"), StationNameMatcher.queries("Radio Nord Mitte"))
    }

    @Test
    fun favoritesAreAddedMovedRenamedAndRemoved() {
        val store = StationStore(context)
        (1..36).forEach { store.add(FavoriteStation(RadioBand.FM, 87500 + it * 100, "S$it")) }
        store.add(FavoriteStation(RadioBand.FM, 87600, "again"))
        assertEquals(36, store.favorites.value.size)
        assertThrows(IllegalArgumentException::class.java) { store.add(FavoriteStation(RadioBand.AM, 531, "one more")) }
        // Favorites are keyed "band ordinal:kHz", and move takes a 0-based target, so S1 ends
        // third. A later target of 36, past the last index, leaves the order unchanged.
        store.move("0:87600", 2)
        assertEquals(listOf("S2", "S3", "S1"), store.favorites.value.take(3).map { it.name })
        store.move("0:87600", 36)
        assertEquals("S1", store.favorites.value[2].name)
        // Renaming turns the NUL into a space and trims, giving "Eins". After that, the heard name
        // "Heard" does not replace it, while S2 takes the heard "Zwei".
        store.rename("0:87600", " Eins\u0000 ")
        store.remember(mapOf("0:87600" to "Heard", "0:87700" to "Zwei"))
        assertEquals(listOf("Zwei", "S3", "Eins"), store.favorites.value.take(3).map { it.name })
        store.remember(mapOf("0:87700" to " ", "0:87800" to " Drei\u0000 "))
        assertEquals(listOf("Zwei", "Drei", "Eins"), store.favorites.value.take(3).map { it.name })
        store.remove("0:87600")
        assertEquals(35, store.favorites.value.size)
        // What was stored is read back by the next start.
        assertEquals(store.favorites.value, StationStore(context).favorites.value)
    }

    @Test
    fun presetsAreImportedOnlyOnce() {
        val store = StationStore(context)
        // The freq1 slot of 0 is skipped, and 9410 in the FM list reads as 94100 kHz.
        val list = Bundle().apply { putInt("count", 2); putInt("freq0", 9410); putInt("freq1", 0) }
        val state = RadioState(connected = true, raw = mapOf("info.radio.protocol_version" to 1, "data.radio.curr_band" to 0, "data.radio.list_0_1" to list))
        // A disconnected state imports nothing. The first connected state imports, and once that
        // favorite is removed a second import does not bring it back.
        store.importPresets(state.copy(connected = false))
        assertTrue(store.favorites.value.isEmpty())
        store.importPresets(state)
        assertEquals(listOf(94100), store.favorites.value.map { it.frequencyKhz })
        store.remove("0:94100")
        store.importPresets(state)
        assertTrue(store.favorites.value.isEmpty())
    }

    @Test
    fun rememberedNamesAndScansStayFreshByTimeAndPlace() {
        val store = StationStore(context)
        val home = StationLocation(48.14, 11.58)
        val far = StationLocation(50.94, 6.96)
        // These two points are about 457 km apart by distanceKm, far beyond the freshness radius.
        assertEquals(457.0, home.distanceKm(far), 5.0)
        // 601 names are remembered but only 512 are kept, and the latest one, "Late", is among
        // them.
        store.remember((0 until 600).associate { "0:${87500 + it * 10}" to "N$it" }, now = 1_000, location = home)
        store.remember(mapOf("0:99990" to "Late"), now = 2_000, location = home)
        assertEquals(512, store.cachedNames(now = 2_000).size)
        assertEquals("Late", store.cachedNames(now = 2_000)["0:99990"])
        // Seen from 457 km away, no remembered name counts.
        assertTrue(store.cachedNames(now = 2_000, location = far).isEmpty())
        // At 1000 + STATION_TTL_MS the first batch has just expired, leaving only the name heard
        // at 2000.
        assertEquals(setOf("0:99990"), store.cachedNames(now = 1_000 + STATION_TTL_MS).keys)
        // A scan replaces the found list for its own band only. The AM entry inside the FM scan is
        // dropped, and found FM stations take remembered names.
        store.replaceScan(RadioBand.FM, listOf(RadioPreset(0, RadioBand.FM, 99990), RadioPreset(1, RadioBand.AM, 531)), now = 1_000)
        store.replaceScan(RadioBand.OIRT, listOf(RadioPreset(0, RadioBand.OIRT, 68000)), now = 1_000)
        assertEquals(listOf(RadioPreset(0, RadioBand.FM, 99990, "Late")), store.foundStations(RadioBand.FM, now = 2_000))
        assertTrue(store.foundStations(RadioBand.AM, now = 2_000).isEmpty())
        // Emptying the FM scan leaves OIRT's list in place. A time of 999, before the scan was
        // saved, is not fresh, and a null band has no list.
        store.replaceScan(RadioBand.FM, emptyList(), now = 1_000)
        assertEquals(1, store.foundStations(RadioBand.OIRT, now = 2_000).size)
        assertTrue(store.foundStations(RadioBand.OIRT, now = 999).isEmpty())
        assertTrue(store.foundStations(null).isEmpty())
    }

    @Test
    fun malformedStoredValuesReadAsEmpty() {
        context.getSharedPreferences("stations", Context.MODE_PRIVATE).edit()
            .putString("favorites", "[{\"band\":9,\"khz\":1},{\"band\":0,\"khz\":94100,\"name\":\"J\"}]")
            .putString("rds_observations", "{\"0:1\":{\"name\":\"x\"}}")
            .putString("logos", "not json").commit()
        val store = StationStore(context)
        assertEquals(listOf(FavoriteStation(RadioBand.FM, 94100, "J")), store.favorites.value)
        assertTrue(store.cachedNames(now = 0).isEmpty())
        assertTrue(store.logos.value.isEmpty())
    }

    @Test
    fun observationsAreFreshForAnHourWithin200Km() {
        val here = StationLocation(48.0, 11.0)
        val observed = StationObservation("N", 10_000, here)
        // Freshness ends exactly STATION_TTL_MS after the observation, and a time before the
        // observation is not fresh either.
        assertTrue(observed.isFresh(10_000 + STATION_TTL_MS - 1, null))
        assertFalse(observed.isFresh(10_000 + STATION_TTL_MS, null))
        assertFalse(observed.isFresh(9_999, here))
        // 1.7 degrees north is about 189 km, which is still fresh. 1.9 degrees is about 211 km,
        // which is past the 200 km limit.
        assertTrue(observed.isFresh(10_000, StationLocation(49.7, 11.0)))
        assertFalse(observed.isFresh(10_000, StationLocation(49.9, 11.0)))
    }
}
