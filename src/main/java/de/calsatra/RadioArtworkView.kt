/*
 * Shows a station logo over a text fallback. bind stores the request as the view tag and shows
 * initials at once. It then loads a bitmap through StationArtwork on the IO dispatcher and swaps
 * the bitmap in only if the tag still equals that request. The job field and the tag are shared by
 * bind, the load coroutine and onDetachedFromWindow. Detaching cancels the load and clears the
 * tag, so the next bind always starts a fresh load.
 */
package de.calsatra

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View for one optional station logo. Station initials are shown while
 * artwork is absent, loading, or invalid. A tag guards every asynchronous
 * completion against row recycling.
 */
class RadioArtworkView(
    context: Context,
    theme: RadioTheme,
) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    private val initials = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 22f
        setTextColor(theme.accent)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Text may shrink to 12 sp or grow to 28 sp in 1 sp steps to fit the box, so long initials
        // or fallback text stay within two lines.
        setAutoSizeTextTypeUniformWithConfiguration(12, 28, 1, TypedValue.COMPLEX_UNIT_SP)
        setPadding((6 * density).toInt(), 0, (6 * density).toInt(), 0)
        maxLines = 2
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val image = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(
            (8 * density).toInt(),
            (8 * density).toInt(),
            (8 * density).toInt(),
            (8 * density).toInt(),
        )
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private var job: Job? = null

    init {
        background = null
        clipToOutline = false
        // Both children fill the frame (-1 is match-parent), and the image is added second so it
        // draws over the initials.
        addView(initials, LayoutParams(-1, -1))
        addView(image, LayoutParams(-1, -1))
    }

    fun bind(
        scope: CoroutineScope,
        artwork: StationArtwork,
        key: String,
        name: String,
        country: String,
        url: String?,
        fallback: String,
    ) {
        val request = Request(key, name.trim(), country, url, fallback)
        // An equal request, with all five fields matching and the name trimmed, returns early and
        // keeps any bitmap already shown.
        if (tag == request) return
        tag = request
        // Cancels the previous load before the view is reset for the new request.
        job?.cancel()
        image.setImageDrawable(null)
        image.visibility = View.INVISIBLE
        initials.visibility = View.VISIBLE
        // A blank name falls back to text derived from the fallback, and then to a note symbol if
        // that is blank too.
        initials.text = if (request.name.isBlank()) {
            splitFrequencyFallback(fallback).ifBlank { "♪" }
        } else {
            stationInitials(request.name)
        }
        contentDescription = request.name.ifBlank {
            fallback.ifBlank { "Station artwork" }
        }
        // No load starts without a key, or when both name and url are blank, so the initials stay.
        if (key.isBlank() || (request.name.isBlank() && url.isNullOrBlank())) return

        job = scope.launch {
            val bitmap = try {
                withContext(Dispatchers.IO) {
                    artwork.load(request.name, country, url)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            // Drops the result if the view has been rebound or detached since this load began.
            if (tag != request || bitmap == null) return@launch
            image.setImageBitmap(bitmap)
            image.visibility = View.VISIBLE
            initials.visibility = View.INVISIBLE
        }
    }

    override fun onDetachedFromWindow() {
        job?.cancel()
        tag = null
        super.onDetachedFromWindow()
    }

    /**
     * The data class's equality on these fields is what lets bind compare the tag with a new
     * request.
     */
    private data class Request(
        val key: String,
        val name: String,
        val country: String,
        val url: String?,
        val fallback: String,
    )
}
