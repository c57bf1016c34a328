/*
 * Runs one logo search for a favorite off the main thread and fills the dialog's result list with
 * tappable rows. Results and errors are shown only while the dialog is open and this request still
 * equals the shared generation counter, so a slow older search cannot overwrite a newer one.
 * Tapping a row saves that logo for the favorite and closes the dialog.
 */
package de.calsatra

import android.app.AlertDialog
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchLogos(dialog: AlertDialog, request: Int, generation: Ref.IntRef, resultStatus: TextView, activity: MainActivity, name: String, country: String, results: LinearLayout, favorite: FavoriteStation) {
                try {
                    // The search runs on the IO dispatcher, and withContext resumes on the
                    // caller's context before any view is touched.
                    val logos = withContext(Dispatchers.IO) { activity.model.artwork.search(name, country) }
                    // Only show results if the dialog is still open and no newer search has started.
                    if (dialog.isShowing && request == generation.element) {
                        // Three logos, for example, give "Tap a logo to use it · 3 matches".
                        resultStatus.text = if (logos.isEmpty()) "No logos found. Try another name or logo country." else "Tap a logo to use it · ${logos.size} matches"
                        logos.forEach { logo ->
                            val row = activity.row().apply {
                                setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8))
                                background = activity.ripple(activity.raised)
                                isFocusable = true; isClickable = true
                                contentDescription = "Use logo for ${logo.name}, ${logo.countryCode}"
                                // Saves the chosen URL under the favorite's key. Dismissing the
                                // dialog makes isShowing false, so later results are dropped.
                                setOnClickListener { activity.repository.setLogo(favorite.key,logo.url); dialog.dismiss() }
                            }
                            val image = RadioArtworkView(activity, activity.radioTheme)
                            row.addView(image, LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)))
                            row.addView(activity.label("${logo.name}\n${logo.countryCode}",14,activity.ink).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(activity.dp(12),0,0,0) },activity.weight())
                            results.addView(row, LinearLayout.LayoutParams(-1, activity.dp(76)).apply{bottomMargin=activity.dp(8)})
                            activity.bindArtwork(image, logo.stationId, logo.name, "", logo.url)
                        }
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that coroutine cancellation propagates instead of being reported
                    // as a failed search.
                    throw error
                } catch (_: Exception) {
                    // Any other failure shows the connection message, under the same open-dialog
                    // and newest-request check.
                    if (dialog.isShowing && request == generation.element) resultStatus.text = "Logo search is unavailable. Check your connection and try again."
                }
}
