package de.calsatra

import android.app.AlertDialog
import de.calsatra.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** J6 through MainActivity's Stations dialog, and the scan rules it rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class StationsTest {
    @get:Rule val screens = Screen.Closing()

    /**
     * Returns the Stations dialog. It is the latest dialog because the tap just showed it.
     */
    private fun open(screen: Screen): AlertDialog {
        screen.click("Stations")
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun findsStationsReadsTheirNamesTunesAndAddsFavorites() {
        val car = Host.boot()!!
        val screen = Screen()
        screen.connected()
        val dialog = open(screen)
        val root = dialog.window!!.decorView
        screen.click("Find stations", root)
        screen.until("the search") { screen.shows("Stop", root) }
        // Names are read in a separate pass after the search, with a counting progress label. Both
        // steps get 30 seconds rather than the default 15.
        screen.until("the name pass", 30_000) { screen.shows("Reading station names 1/3", root) }
        screen.until("every name", 30_000) {
            screen.shows("Find stations", root) && screen.activity.repository.scanProgress.value == null &&
                listOf("Radio Nord", "Jazzwelle", "Antenne Sued", "Kultur Eins").all { name -> screen.shows("$name\nFM ${RadioBand.FM.format(car.onAir.first { it.name == name }.freq * 10)} MHz", root) }
        }
        // The pass ends back on the first station, and the V2 radio stored every hit.
        screen.until("the first station") { screen.state.frequencyKhz == 88500 }
        assertEquals(listOf(88500, 94100, 101700, 104200), screen.state.stations(0).map { it.frequencyKhz })
        // Of the 12 frequency slots in list_0_0, exactly four are non-zero, one for each station
        // found.
        assertEquals(4, (0 until 12).count { (car.value("data.radio.list_0_0") as android.os.Bundle).getInt("freq$it") > 0 })
        screen.click("Kultur Eins\nFM 104.20 MHz", root)
        screen.until("the tapped station") { screen.shows("FM 104.20 MHz") }
        // Add buttons are counted first, because adding a station removes its Add button.
        val adds = Host.texts(root).count { it == "Add" }
        screen.click("Add", root)
        screen.until("a new favorite") { Host.texts(root).count { it == "Add" } == adds - 1 }
        assertTrue(screen.activity.repository.favorites.value.any { it.name == "Radio Nord" })
        dialog.dismiss()
    }

    @Test
    fun scanStepsThroughTheStationsUntilStopped() {
        Host.boot()
        val screen = Screen()
        screen.connected()
        val root = open(screen).window!!.decorView
        screen.click("Scan", root)
        // Seek state 7 marks the running step scan. It moves on to 94100 and returns to 0 after
        // Stop scan.
        screen.until("the scan") { screen.shows("Stop scan", root) && screen.state.seekState == 7 }
        screen.until("the next station") { screen.state.frequencyKhz == 94100 }
        screen.click("Stop scan", root)
        screen.until("the stop") { screen.shows("Scan", root) && screen.state.seekState == 0 }
    }

    @Test
    fun scanCommandsAreRefusedWhileTheTunerIsBusy() {
        val car = Host.boot()!!
        val screen = Screen()
        screen.connected()
        val root = open(screen).window!!.decorView
        car.set("state.radio.seek_state", 1)
        screen.until("the seek") { screen.state.seekState == 1 }
        screen.click("Find stations", root)
        screen.until("the refusal") { screen.state.message == "Wait for the tuner to stop before scanning" }
        // On V1 a start needs an idle tuner, and a stop with nothing of its kind running sends nothing.
        car.set("info.radio.protocol_version", 0)
        car.set("state.radio.seek_state", 7)
        screen.until("V1") { screen.state.protocol == Protocol.V1 && screen.state.seekState == 7 }
        screen.activity.repository.command(RadioCommand.AUTO_START)
        screen.until("the V1 refusal") { screen.state.message == "Stop the current scan first" }
        screen.activity.repository.command(RadioCommand.AUTO_STOP)
        Host.runUntil(500) { false }
        assertEquals(7, car.value("state.radio.seek_state"))
        screen.activity.repository.command(RadioCommand.SCAN_STOP)
        screen.until("the scan's stop") { car.value("state.radio.seek_state") == 0 }
    }

    @Test
    fun aScanThatNeverFinishesTimesOutAfter90Seconds() {
        val car = Host.boot()!!
        val screen = Screen()
        screen.connected()
        screen.click("Stations")
        screen.click("Find stations", ShadowDialog.getLatestDialog().window!!.decorView)
        // Seek state 6 is the search. Moving to 5 instead of finishing leaves the app waiting
        // until its watchdog reports the timeout and clears scanProgress, which is given up to 100
        // seconds here.
        screen.until("the search") { screen.state.seekState == 6 }
        // The tuner leaves the search through another state, so the app never sees it complete.
        car.set("state.radio.seek_state", 5)
        screen.until("the watchdog", 100_000) { screen.state.message == "Scan timed out · keeping stations found so far" }
        assertEquals(null, screen.activity.repository.scanProgress.value)
    }

    @Test
    fun pendingScanStopIsConsumedOnlyInTimeAndBySeekStateSix() {
        val stop = PendingScanStop()
        // With nothing requested, nothing is consumed.
        assertFalse(stop.consume(6, 0))
        stop.request(1_000)
        // A request made at 1000 is consumed only by seek state 6. State 7 leaves it pending, and
        // once consumed it is gone.
        assertFalse(stop.consume(7, 2_000))
        assertTrue(stop.consume(6, 2_000))
        assertFalse(stop.consume(6, 2_001))
        stop.request(1_000)
        // At 91000, 90 seconds after the request, it has expired and is dropped, so 2000 no longer
        // consumes it.
        assertFalse(stop.consume(6, 91_000))
        assertFalse(stop.consume(6, 2_000))
        stop.request(1_000)
        // A time before the request, or equal to it, does not consume it.
        assertFalse(stop.consume(6, 999))
        assertFalse(stop.consume(6, 1_000))
    }
}
