/*
 * Refreshes the stations dialog on every radio state emission, using the same signature holder and
 * views as the favorites and signature collectors.
 */
package de.calsatra

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class StationsDialogStateCollector(
    private val activity: MainActivity,
    private val progress: TextView,
    private val signature: Ref.ObjectRef<String>,
    private val items: LinearLayout,
    private val dialog: AlertDialog
) : FlowCollector<RadioState> {
    /**
     * The state value itself is not forwarded; each emission just triggers a full refresh.
     */
    override suspend fun emit(value: RadioState) {
        MainActivity.stationsDialogUpdate(activity, progress, signature, items, dialog)
    }
}
