package de.calsatra

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.calsatra.stubs.Host
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** MainActivity started on the host's stand-ins, with the lookups the job tests share. */
class Screen(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity = controller.also(open::add).get()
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

    /** A test's rule: its screens end as leaving the app ends them, so none runs on into the next test. */
    class Closing : ExternalResource() {
        override fun after() = open.forEach { it.pause().stop().destroy() }.also { open.clear() }
    }

    companion object {
        private val open = ArrayList<ActivityController<MainActivity>>()

        fun find(view: View, match: (View) -> Boolean): View? = when {
            match(view) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
            else -> null
        }
    }
}
