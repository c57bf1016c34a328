package de.calsatra.stubs

import de.calsatra.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Start of the app as the head unit does it, under Robolectric (run: mvn test -Dtest=Start): the
 * car stand-in registered as "car", the FM radio stand-in bound and the station directory's
 * stand-in serving, MainActivity launched, the main looper run until the radio is
 * connected and names its station; then the screen's texts are printed and target/screen.png saved.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Host.boot(fm = FmRadioStandIn())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.runUntil { activity.model.state.value.run { connected && stationName.isNotBlank() } }
        println("Main screen:\n  " + Host.texts(activity.window.decorView).joinToString("\n  "))
        Host.screenshot(activity, File("target/screen.png"))
        println("Screenshot: target/screen.png")
    }
}
