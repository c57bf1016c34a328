package de.calsatra

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import android.widget.EditText
import de.calsatra.stubs.CarRadioStandIn
import de.calsatra.stubs.FmRadioStandIn
import de.calsatra.stubs.Host
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** J1's fallback, J9's country and J10-J13 through MainActivity, and the theme's and FM service's rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class SettingsTest {
    /**
     * Ends every Screen made during a test once it finishes, so no activity keeps running into the
     * next test.
     */
    @get:Rule val screens = Screen.Closing()

    private val application get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the view tree of the most recently shown dialog. Taps inside a dialog search from
     * here rather than from the activity window.
     */
    private fun dialogRoot() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun savesTheThemeAndDrawsTheScreenInIt() {
        Host.boot()
        val screen = Screen()
        screen.connected()
        screen.click("Theme")
        val editor = ShadowDialog.getLatestDialog() as AlertDialog
        (Screen.find(editor.window!!.decorView) { it is EditText && it.contentDescription == "Accent font color" } as EditText).setText("#42a5f5")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The label's text colour changes only after the saved theme is applied, so the test polls
        // for it instead of asserting at once.
        screen.until("the new colours") { screen.view("FM 88.50 MHz").currentTextColor == Color.rgb(0x42, 0xA5, 0xF5) }
        // RadioTheme.load reads preferences, which shows the colour was persisted and not only
        // drawn.
        assertEquals(Color.rgb(0x42, 0xA5, 0xF5), RadioTheme.load(application).accent)
        assertEquals(Color.rgb(0x42, 0xA5, 0xF5), screen.activity.amber)
    }

    @Test
    fun setsTheLogoCountryAndRefusesAWrongCode() {
        Host.boot()
        val screen = Screen()
        screen.connected()
        screen.click("Settings")
        val root = dialogRoot()
        val field = Screen.find(root) { it is EditText } as EditText
        // A lowercase code is refused with a message. The same letters in uppercase are saved to
        // the repository's logoCountry.
        field.setText("at")
        screen.click("Save", root)
        screen.until("the refusal") { screen.shows("Use a two-letter country code") }
        field.setText("AT")
        screen.click("Save", root)
        screen.until("the new country") { screen.activity.repository.logoCountry.value == "AT" }
    }

    @Test
    fun fmModeConnectsToTheFmServiceAndKeepsOemControlsOff() {
        val car = Host.boot(fm = FmRadioStandIn())!!
        val screen = Screen()
        screen.connected()
        // Listen takes the car's audio source, setting state.app.cur_source to 65536. Choosing
        // FM_RADIO_AIDL must hand that source back (leaving 0) and store the mode under "mode" in
        // radio_settings.
        screen.click("Listen")
        screen.until("listening") { car.value("state.app.cur_source") == 65536 }
        screen.click("Settings")
        screen.click("FM_RADIO_AIDL", dialogRoot())
        screen.until("the FM service") { screen.state.backend == "FM_RADIO_AIDL" && screen.state.connected && screen.state.stationName == "Radio Nord" }
        assertEquals(0, car.value("state.app.cur_source"))
        assertEquals("FM_RADIO_AIDL", application.getSharedPreferences("radio_settings", Context.MODE_PRIVATE).getString("mode", null))
        val entry = Screen.find(screen.activity.window.decorView) { it is EditText && it.hint == "Frequency, e.g. 98.50" } as EditText
        // Typed tuning needs the OEM service's range; a favorite tunes on the FM service.
        entry.setText("101.7")
        screen.click("Tune")
        screen.until("the range message") { screen.shows("Tuning range unavailable · use Seek or Step") }
        screen.until("the imported favorites") { screen.shows("94.10") }
        screen.click("94.10")
        screen.until("the tuned station") { screen.shows("FM 94.10 MHz") && screen.state.stationName == "Jazzwelle" }
        screen.click("Seek up")
        screen.until("the seek") { screen.shows("FM 101.70 MHz") && screen.shows("Antenne Sued") }
        // Closes the dialog left open, so that dialogRoot afterwards refers to the Options dialog.
        ShadowDialog.getLatestDialog().dismiss()
        screen.click("Options")
        // On the FM service, the OEM radio's band and list choices are shown but disabled.
        assertFalse(screen.view("AM", dialogRoot()).isEnabled)
        assertFalse(screen.view("1", dialogRoot()).isEnabled)
    }

    @Test
    fun autoFallsBackToTheFmServiceAndReconnectsAfterItStops() {
        val fm = FmRadioStandIn()
        // With no car radio, the automatic mode picks the FM service. After Host.stopFm the state
        // goes disconnected, then connects again on its own within 20 seconds, back at 88500 kHz.
        Host.boot(car = null, fm = fm)
        val screen = Screen()
        screen.connected()
        assertEquals("FM_RADIO_AIDL", screen.state.backend)
        screen.click("Listen")
        screen.until("playing") { fm.playing }
        Host.stopFm()
        screen.until("the lost service") { !screen.state.connected }
        screen.until("the reconnect", 20_000) { screen.state.connected && screen.state.frequencyKhz == 88500 }
    }

    /**
     * Feeds the network provider a fix at the given latitude and longitude 11.0, stamped with the
     * current wall-clock and elapsed time.
     */
    private fun place(latitude: Double) {
        val manager = application.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude; longitude = 11.0; accuracy = 500f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun remembersNamesWhereTheyWereHeard() {
        // The coarse location permission lets observed names carry a place, which appears as
        // "lat":48 in the stored rds_observations.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        Host.boot()
        place(48.0)
        val screen = Screen()
        screen.connected()
        screen.until("the remembered name") {
            application.getSharedPreferences("stations", Context.MODE_PRIVATE).getString("rds_observations", "").orEmpty().contains("\"lat\":48")
        }
        // A restart at the same place, where the station's RDS is not received: the name is remembered.
        Host.install(CarRadioStandIn(onAir = emptyList()))
        val restarted = RadioRepository(application)
        restarted.startLocationUpdates()
        Host.runUntil { restarted.state.value.connected && restarted.state.value.frequencyKhz == 88500 }
        Host.runUntil { restarted.state.value.stationName == "Radio Nord" }
        assertEquals("Radio Nord", restarted.state.value.stationName)
        // 300 km away it is not.
        place(50.7)
        restarted.startLocationUpdates()
        Host.runUntil { restarted.state.value.stationName.isEmpty() }
        assertEquals("", restarted.state.value.stationName)
    }

    @Test
    fun exitReleasesTheSourceAndDisconnects() {
        val car = Host.boot()!!
        val screen = Screen()
        screen.connected()
        screen.click("Listen")
        screen.until("listening") { car.value("state.app.cur_source") == 65536 }
        // Exit sets cur_source back to 0, disconnects and finishes the activity.
        screen.click("Exit")
        screen.until("the release") { car.value("state.app.cur_source") == 0 && !screen.state.connected }
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun themeColoursParseAsSixHexDigitsAndLoadOpaque() {
        // Parsing trims the input and accepts exactly six hex digits, with or without "#",
        // returning an opaque colour. Three digits, or eight digits with alpha, give null.
        assertEquals(0xFFFF5252.toInt(), RadioTheme.parse(" #ff5252 "))
        assertNull(RadioTheme.parse("#fff"))
        assertNull(RadioTheme.parse("80FF5252"))
        // hex prints only the RGB digits and ignores the alpha byte.
        assertEquals("#FF5252", RadioTheme.hex(0x00FF5252))
        // A stored accent with zero alpha loads as opaque, so 0x00112233 becomes 0xFF112233. The
        // background, which is not stored, falls back to the default.
        application.getSharedPreferences("theme", Context.MODE_PRIVATE).edit().putInt("accent", 0x00112233).commit()
        assertEquals(0xFF112233.toInt(), RadioTheme.load(application).accent)
        assertEquals(RadioTheme.DEFAULT.background, RadioTheme.load(application).background)
    }

    @Test
    fun fmServiceRefusesOtherBandsAndSeeksBeforeAFrequency() {
        // A frequency of 0 leaves the FM service without a confirmed frequency, so seeking must
        // fail.
        Host.boot(car = null, fm = FmRadioStandIn(frequency = 0))
        val backend = FmRadioAidlBackend(application)
        // connect runs on the IO dispatcher while Host.runUntil waits for that job to complete.
        val connecting = CoroutineScope(Dispatchers.IO).launch { backend.connect() }
        Host.runUntil { connecting.isCompleted }
        assertTrue(backend.state.value.connected)
        val seek = assertThrows(IllegalStateException::class.java) { runBlocking { backend.execute(RadioCommand.SEEK_UP, Bundle()) } }
        assertEquals("Wait for a confirmed frequency before seeking", seek.message)
        val band = assertThrows(IllegalArgumentException::class.java) {
            // Band 2 is AM, which the FM service rejects as a bad argument. The BAND command is
            // refused with IllegalStateException instead.
            runBlocking { backend.execute(RadioCommand.TUNE, Bundle().apply { putInt("band", 2); putInt("freq", 531) }) }
        }
        assertEquals("Alternative FM service only supports FM", band.message)
        assertThrows(IllegalStateException::class.java) { runBlocking { backend.execute(RadioCommand.BAND, Bundle()) } }
    }
}
