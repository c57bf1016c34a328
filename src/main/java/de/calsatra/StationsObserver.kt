/*
 * Wires the stations dialog to MainActivity's observers and the repository's scan progress; all of
 * them share the same progress view, signature holder, item list and dialog.
 */
package de.calsatra

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the stations dialog's three observers side by side in this scope.
fun CoroutineScope.observeStations(
    activity: MainActivity,
    progress: TextView,
    signature: Ref.ObjectRef<String>,
    items: LinearLayout,
    dialog: AlertDialog,
) {
    launch { activity.observeStationsDialogState(progress, signature, items, dialog) }
    launch { activity.observeFavorites(progress, signature, items, dialog) }
    launch {
        // Scan progress is collected by a SignatureCollector, which receives the same shared views
        // and signature reference.
        activity.repository.scanProgress.collect(
            SignatureCollector(activity, progress, signature, items, dialog),
        )
    }
}
