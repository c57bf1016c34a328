package de.calsatra

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.calsatra.stubs.Host
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/** MainActivity started on the host's stand-ins, with the lookups the job tests share. */
class Screen(val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {
    val state get() = activity.model.state.value

    fun until(what: String, timeoutMillis: Long = 15_000, done: () -> Boolean) =
        assertTrue("timed out waiting for $what; state: $state", Host.runUntil(timeoutMillis, done))

    fun connected() = until("connection and station name") { state.connected && state.stationName.isNotBlank() }

    /** The shown view whose text is [text], in the activity or in the open dialog's [root]. */
    fun view(text: String, root: View = activity.window.decorView): TextView =
        find(root) { it is TextView && it.text.toString() == text } as TextView? ?: error("no view '$text' in ${Host.texts(root)}")

    /** Taps the text: the tap goes to the nearest clickable view around it, as a touch does. */
    fun click(text: String, root: View = activity.window.decorView) =
        generateSequence<View>(view(text, root)) { it.parent as? View }.first { it.isClickable }.performClick()

    fun shows(text: String, root: View = activity.window.decorView) = Host.texts(root).any { it == text }

    companion object {
        fun find(view: View, match: (View) -> Boolean): View? = when {
            match(view) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
            else -> null
        }
    }
}
