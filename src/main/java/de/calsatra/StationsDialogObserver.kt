/*
 * Suspends while collecting the view model's radio state, refreshing the stations dialog through
 * the shared signature holder on every emission.
 */
package de.calsatra

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.observeStationsDialogState(
    progress: TextView,
    signature: Ref.ObjectRef<String>,
    items: LinearLayout,
    dialog: AlertDialog
) {
    model.state.collect(StationsDialogStateCollector(this, progress, signature, items, dialog))
}
