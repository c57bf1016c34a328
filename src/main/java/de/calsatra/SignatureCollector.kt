/*
 * Refreshes the stations dialog each time a signature value is emitted, sharing the same holder
 * and views as the other stations-dialog collectors.
 */
package de.calsatra

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SignatureCollector(
    private val activity: MainActivity,
    private val progress: TextView,
    private val signature: Ref.ObjectRef<String>,
    private val items: LinearLayout,
    private val dialog: AlertDialog
) : FlowCollector<String?> {
    /**
     * The emitted string, null included, is ignored; the refresh receives the shared holder
     * instead.
     */
    override suspend fun emit(value: String?) {
        MainActivity.stationsDialogUpdate(activity, progress, signature, items, dialog)
    }
}
