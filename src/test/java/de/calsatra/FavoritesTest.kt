package de.calsatra

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import de.calsatra.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** J8 and J9 through MainActivity's favorites strip and the station directory's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-land")
class FavoritesTest {
    @get:Rule val screens = Screen.Closing()

    private fun favorites(screen: Screen) = screen.activity.repository.favorites.value.map { it.name.ifBlank { it.frequencyKhz.toString() } }

    /** Long-presses the favorite shown as [text] and picks [action] from its list. */
    private fun act(screen: Screen, text: String, action: String) {
        val ancestors = { view: View -> generateSequence(view) { it.parent as? View } }
        val label = Screen.find(screen.activity.window.decorView) { it is TextView && it.text.toString() == text && ancestors(it).any(View::isLongClickable) }!!
        ancestors(label).first { it.isLongClickable }.performLongClick()
        val actions = ShadowAlertDialog.getLatestAlertDialog()
        val items = (0 until actions.listView.adapter.count).map { actions.listView.adapter.getItem(it).toString() }
        actions.listView.performItemClick(null, items.indexOf(action), 0)
    }

    private fun imageShown(view: View?): Boolean = view is RadioArtworkView &&
        (view.getChildAt(1) as ImageView).run { visibility == View.VISIBLE && drawable != null }

    @Test
    fun renamesMovesAndRemovesFavorites() {
        Host.boot()
        val screen = Screen()
        screen.connected()
        screen.until("the imported presets") { favorites(screen) == listOf("Jazzwelle", "Kultur Eins") || favorites(screen) == listOf("94100", "104200") }
        screen.until("their strip") { screen.shows("94.10") || screen.shows("Jazzwelle") }
        val first = if (screen.shows("Jazzwelle")) "Jazzwelle" else "94.10"
        act(screen, first, "Rename")
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        (Screen.find(rename.window!!.decorView) { it is EditText } as EditText).setText("Jazz")
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.until("the new name") { screen.shows("Jazz") && favorites(screen).first() == "Jazz" }
        act(screen, "Jazz", "Move right")
        screen.until("the move") { favorites(screen).last() == "Jazz" }
        act(screen, "Jazz", "Remove")
        screen.until("the removal") { favorites(screen).size == 1 && !screen.shows("Jazz") }
    }

    @Test
    fun choosesALogoFromTheDirectoryAndSaysWhenThereIsNone() {
        Host.boot()
        val screen = Screen()
        screen.connected()
        screen.click("☆")
        screen.until("Radio Nord in the strip") { favorites(screen).contains("Radio Nord") && screen.activity.repository.favorites.value.size == 3 }
        val strip = { Screen.find(screen.activity.window.decorView) { it is RadioArtworkView && it.contentDescription == "Radio Nord" && it.parent.parent !== screen.view("FM 88.50 MHz").parent.parent } }
        // A known name gets its logo from the directory for the logo country, DE.
        screen.until("the directory's logo", 20_000) { imageShown(strip()) }
        act(screen, "Radio Nord", "Choose logo")
        val search = ShadowDialog.getLatestDialog() as AlertDialog
        val root = search.window!!.decorView
        val name = Screen.find(root) { it is EditText } as EditText
        assertEquals("Radio Nord", name.text.toString())
        name.setText("Kultur")
        screen.click("Search", root)
        screen.until("two matches", 20_000) { screen.shows("Tap a logo to use it · 2 matches", root) }
        screen.click("Kultur Eins\nDE", root)
        screen.until("the chosen logo") { !search.isShowing && screen.activity.repository.customLogos.value["0:88500"]?.endsWith("b1f0c3a2-0006.png") == true }
        screen.until("the chosen logo shown") { imageShown(strip()) }
        act(screen, "Radio Nord", "Choose logo")
        val again = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView
        (Screen.find(again) { it is EditText } as EditText).setText("Unbekannt")
        screen.click("Search", again)
        screen.until("no logos") { screen.shows("No logos found. Try another name or logo country.", again) }
        assertTrue(screen.activity.repository.customLogos.value.size == 1)
    }
}
