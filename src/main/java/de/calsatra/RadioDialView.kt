/*
 * Draws a horizontal scale across the current band's range, with minor and major ticks, labels on
 * the major ticks and an accent needle at the tuned frequency. update redraws only when something
 * changed. onDraw draws nothing if the range is missing, belongs to another band or is empty.
 */
package de.calsatra

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Band-aware analogue frequency dial drawn from the receiver's frequency range. */
class RadioDialView(context: Context, private val theme: RadioTheme) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var band: RadioBand? = null
    private var frequency: Int? = null
    private var range: FrequencyRange? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Skips invalidation when an equivalent status snapshot arrives. */
    fun update(band: RadioBand?, frequency: Int?, range: FrequencyRange?) {
        if (this.band == band && this.frequency == frequency && this.range == range) return
        this.band = band
        this.frequency = frequency
        this.range = range
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = 12 * density
        val right = width - 12 * density
        val selectedRange = range
        val selectedBand = band
        val selectedFrequency = frequency
        if (selectedRange == null || selectedBand == null || selectedRange.band != selectedBand || selectedRange.maxKhz <= selectedRange.minKhz) return
        val span = selectedRange.maxKhz - selectedRange.minKhz
        // AM ticks every 100 kHz with majors every 200. FM and OIRT tick every 0.2 MHz with majors
        // every 2 MHz.
        val minor = if (selectedBand == RadioBand.AM) 100 else 200
        val major = if (selectedBand == RadioBand.AM) 200 else 2000

        // Maps kHz linearly onto the drawable width. With a range of 87500–108000, 97750 lands
        // exactly halfway.
        fun xForKhz(khz: Int): Float = left + (khz - selectedRange.minKhz).toFloat() / span * (right - left)

        paint.strokeWidth = density
        paint.color = theme.muted
        canvas.drawLine(left, 3 * density, right, 3 * density, paint)
        paint.textSize = 9 * density
        paint.textAlign = Paint.Align.CENTER
        // Holds the right edge of the last label drawn and starts far left, so the first major
        // label is never skipped.
        var labelRight = -Float.MAX_VALUE
        // Rounds the range minimum up to a whole minor step: 87500 with step 200 starts at 87600.
        var tick = ((selectedRange.minKhz + minor - 1) / minor) * minor
        while (tick <= selectedRange.maxKhz) {
            val isMajor = tick % major == 0
            val x = xForKhz(tick)
            paint.color = if (isMajor) theme.text else theme.muted
            paint.strokeWidth = if (isMajor) 1.5f * density else density
            canvas.drawLine(x, 2 * density, x, if (isMajor) 13 * density else 8 * density, paint)
            if (isMajor) {
                val label = if (selectedBand == RadioBand.AM) tick.toString() else (tick / 1000).toString()
                val half = paint.measureText(label) / 2
                // Keeps each label fully inside the view at both ends.
                val clamped = x.coerceIn(half, width - half)
                // Skips any label that would come within 8 dp of the previous one.
                if (clamped - half > labelRight + 8 * density) {
                    canvas.drawText(label, clamped, 24 * density, paint)
                    labelRight = clamped + half
                }
            }
            tick += minor
        }
        // The needle is drawn only when the frequency lies inside the range.
        if (selectedFrequency != null && selectedFrequency in selectedRange.minKhz..selectedRange.maxKhz) {
            val x = xForKhz(selectedFrequency)
            paint.color = theme.accent
            paint.strokeWidth = 2 * density
            canvas.drawLine(x, density, x, 13 * density, paint)
            canvas.drawCircle(x, 1.8f * density, 1.8f * density, paint)
        }
    }
}
