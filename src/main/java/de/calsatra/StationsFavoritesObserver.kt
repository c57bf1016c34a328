/*
 * Suspends while collecting the repository's favorites flow, refreshing the stations dialog with
 * the shared holder and views on each emission.
 */
package de.calsatra

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.observeFavorites(
    progress: TextView,
    signature: Ref.ObjectRef<String>,
    items: LinearLayout,
    dialog: AlertDialog
) {
    repository.favorites.collect(FavoritesStationsCollector(this, progress, signature, items, dialog))
}
