package de.calsatra

import android.media.AudioManager
import android.widget.EditText
import de.calsatra.stubs.CarRadioStandIn
import de.calsatra.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J1-J5 through MainActivity on the car stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class MainScreenTest {
    @get:Rule val screens = Screen.Closing()

    @Test
    fun startsConnectsAndShowsNowPlaying() {
        val car = Host.boot()!!
        val screen = Screen()
        screen.connected()
        assertTrue(screen.shows("Ready to listen"))
        assertTrue(screen.shows("FM 88.50 MHz"))
        assertTrue(screen.shows("Radio Nord"))
        assertEquals(FrequencyRange(RadioBand.FM, 87500, 108000, 100), screen.state.range)
        assertEquals(0, car.value("state.app.cur_source"))
        screen.click("Step up")
        screen.until("one step up") { screen.shows("FM 88.60 MHz") }
        assertFalse(screen.shows("Connecting to OEM radio…"))
    }

    @Test
    fun keepsTryingUntilTheCarServiceAppears() {
        Host.boot(car = null)
        val screen = Screen()
        screen.until("the waiting message") { screen.shows("Waiting for the car radio…") }
        Host.install(CarRadioStandIn())
        screen.connected()
        assertTrue(screen.shows("FM 88.50 MHz"))
    }

    @Test
    fun listenAndReleaseTheSourceAndKeepTheCarsSourceOnFocusLoss() {
        val car = Host.boot()!!
        val screen = Screen()
        screen.connected()
        screen.click("Listen")
        screen.until("listening") { screen.shows("Release") }
        assertEquals(65536, car.value("state.app.cur_source"))
        val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        Host.runUntil(500) { false }
        assertTrue(screen.state.isPlaying)
        screen.click("Release")
        screen.until("released") { screen.shows("Listen") && car.value("state.app.cur_source") == 0 }
    }

    @Test
    fun tunesATypedFrequencyAndShowsWhyOtherInputIsRefused() {
        Host.boot()
        val screen = Screen()
        screen.connected()
        val entry = Screen.find(screen.activity.window.decorView) { it is EditText } as EditText
        entry.setText("101,7")
        screen.click("Tune")
        screen.until("the new station") { screen.shows("FM 101.70 MHz") && screen.shows("Antenne Sued") }
        entry.setText("87.0")
        screen.click("Tune")
        screen.until("the range message") { screen.shows("Enter 87.50–108.00, step 100 kHz") }
        entry.setText("98.555")
        screen.click("Tune")
        screen.until("the unit message") { screen.shows("Frequency is not representable in OEM units") }
        assertTrue(screen.shows("FM 101.70 MHz"))
    }

    @Test
    fun stepsSeeksAndStopsASeek() {
        Host.boot()
        val screen = Screen()
        screen.connected()
        screen.click("Seek up")
        screen.until("the next station") { screen.shows("FM 94.10 MHz") && screen.shows("Jazzwelle") }
        screen.click("Step down")
        screen.until("one step down") { screen.shows("FM 94.00 MHz") }
        screen.click("Seek down")
        screen.until("seeking") { screen.state.seekState == 2 }
        screen.click("Stop")
        screen.until("stopped") { screen.state.seekState == 0 }
        Host.runUntil(700) { false }
        assertTrue(screen.shows("FM 94.00 MHz"))
    }

    @Test
    fun starTogglesTheCurrentStationAsFavorite() {
        Host.boot()
        val screen = Screen()
        screen.connected()
        screen.click("☆")
        screen.until("a favorite") { screen.shows("★") && screen.activity.repository.favorites.value.any { it.name == "Radio Nord" } }
        assertTrue(screen.shows("Radio Nord", screen.view("★").rootView))
        screen.click("★")
        screen.until("no favorite") { screen.shows("☆") && screen.activity.repository.favorites.value.none { it.frequencyKhz == 88500 } }
    }
}
