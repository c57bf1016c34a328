package de.calsatra

import android.os.Bundle
import de.calsatra.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** J7 through MainActivity's Options dialog, and the readings and refusals it rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class OptionsTest {
    @get:Rule val screens = Screen.Closing()

    @Test
    fun switchesBandTogglesAnOptionAndSavesAndSelectsAPreset() {
        val car = Host.boot()!!
        val screen = Screen()
        screen.connected()
        screen.click("Options")
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        screen.click("AM", root)
        screen.until("AM") { screen.shows("AM 522 kHz") }
        screen.click("FM", root)
        screen.until("FM") { screen.shows("FM 88.50 MHz") }
        screen.click("Traffic announcements  ·  Off", root)
        screen.until("TA on") { screen.shows("Traffic announcements  ·  On", root) }
        screen.click("Traffic announcements  ·  On", root)
        screen.until("TA off") { screen.shows("Traffic announcements  ·  Off", root) }
        screen.click("Programme type 0", root)
        screen.until("the next programme type") { screen.shows("Programme type 1", root) }
        screen.view("3", root).performLongClick()
        screen.until("the saved preset") { screen.state.stations(1).getOrNull(2)?.frequencyKhz == 88500 }
        assertEquals("Radio Nord", (car.value("data.radio.list_0_1") as Bundle).getString("name2"))
        screen.click("Next preset", root)
        screen.until("the first preset") { screen.shows("FM 94.10 MHz") }
        screen.click("3", root)
        screen.until("the third preset") { screen.shows("FM 88.50 MHz") }
        screen.click("Previous preset", root)
        screen.until("the preset before") { screen.shows("FM 104.20 MHz") }
        // While the tuner seeks the controls wait.
        car.set("state.radio.seek_state", 1)
        screen.until("disabled controls") { !screen.view("AM", root).isEnabled && !screen.view("3", root).isEnabled }
    }

    @Test
    fun presetWritesAreRefusedForAnUnknownProtocolAndOutOfRangeV1Slots() {
        val car = Host.boot()!!
        val screen = Screen()
        screen.connected()
        val repository = screen.activity.repository
        car.set("info.radio.protocol_version", 7)
        screen.until("an unknown protocol") { screen.state.protocol == Protocol.AUTO }
        repository.command(RadioCommand.SAVE_PRESET, Bundle().apply { putInt("pos", 1) })
        screen.until("the refusal") { screen.shows("Radio could not complete that action") }
        car.set("info.radio.protocol_version", 0)
        screen.until("V1") { screen.state.protocol == Protocol.V1 }
        repository.command(RadioCommand.SELECT_PRESET, Bundle().apply { putInt("pos", 7) })
        screen.until("the V1 refusal") { screen.shows("V1 preset position must be 1–6") }
    }

    @Test
    fun flagsAndIntegersReadOnlyIntValues() {
        val state = RadioState(raw = mapOf("data.radio.af_on" to 2, "data.radio.ta_on" to 0, "data.radio.st_on" to "1"))
        assertEquals(true, state.flag("data.radio.af_on"))
        assertEquals(false, state.flag("data.radio.ta_on"))
        assertNull(state.flag("data.radio.st_on"))
        assertNull(state.integer("data.radio.loc_on"))
        assertEquals(Protocol.AUTO, state.protocol)
        // The index key follows the band; an unknown band reads the FM index.
        val indexes = mapOf("info.radio.protocol_version" to 1, "data.radio.curr_fm_index" to 4, "data.radio.curr_orit_index" to 5)
        assertEquals(5, RadioState(raw = indexes + ("data.radio.curr_band" to 1)).bandIndex)
        assertEquals(4, RadioState(raw = indexes + ("data.radio.curr_band" to 9)).bandIndex)
        assertEquals(Protocol.V1, RadioState(raw = mapOf("info.radio.protocol_version" to 0)).protocol)
    }
}
