/*
 * Refreshes the stations dialog whenever the favorites flow emits, handing over the signature
 * holder and views shared with the other stations-dialog collectors.
 */
package de.calsatra

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesStationsCollector(
    private val activity: MainActivity,
    private val progress: TextView,
    private val signature: Ref.ObjectRef<String>,
    private val items: LinearLayout,
    private val dialog: AlertDialog
) : FlowCollector<List<FavoriteStation>> {
    /**
     * The emitted list is not passed on; only the emission itself triggers the refresh.
     */
    override suspend fun emit(value: List<FavoriteStation>) {
        MainActivity.stationsDialogUpdate(activity, progress, signature, items, dialog)
    }
}
