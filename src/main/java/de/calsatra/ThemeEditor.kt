/*
 * Shows a dialog for editing the four colors of a RadioTheme, with a live preview panel, plus a
 * hex text field, a color swatch and a row of preset buttons for each color. Each field's text
 * watcher repaints its own swatch and rebuilds the preview from all four fields. The preview
 * changes only once all four fields exist and parse. Save checks every field before it persists
 * the theme and passes it to the callback, while Reset writes the default colors back into the
 * fields.
 */
package de.calsatra

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Converts dp to pixels and truncates the result, so 10 dp at density 2.75 gives 27.5 and then 27.
 */
internal fun dp(context: Context, value: Int): Int =
    (value * context.resources.displayMetrics.density).toInt()

internal fun column(context: Context): LinearLayout =
    LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

private fun text(context: Context, value: String, color: Int = Color.WHITE): TextView =
    TextView(context).apply {
        text = value
        textSize = 16f
        setTextColor(color)
    }

internal fun rounded(context: Context, color: Int): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, 10).toFloat()
    }

private fun themeColors(theme: RadioTheme): List<Int> =
    listOf(theme.background, theme.surface, theme.text, theme.accent)

/**
 * The return inside map leaves the whole function, so one unparsable field makes the result null
 * and no partial theme is built. Indices 0 to 3 follow the same order as themeColors and the
 * labels.
 */
private fun draft(fields: List<EditText>): RadioTheme? {
    val values = fields.map { RadioTheme.parse(it.text.toString()) ?: return null }
    return RadioTheme(values[0], values[1], values[2], values[3])
}

private fun updatePreview(fields: List<EditText>, root: LinearLayout, panel: LinearLayout, name: TextView,
                          frequency: TextView, context: Context) {
    // Fields are still being built while the first watchers fire
    if (fields.size != 4) return
    // While any field is invalid, the preview keeps showing the last colors that did parse.
    val theme = draft(fields) ?: return
    root.background = rounded(context, theme.background)
    panel.background = rounded(context, theme.surface)
    name.setTextColor(theme.text)
    frequency.setTextColor(theme.accent)
}

private fun EditText.updateSwatch(swatch: View, context: Context) {
    // Unparsable text turns the swatch transparent instead of leaving the previous color visible.
    swatch.background = rounded(context, RadioTheme.parse(text.toString()) ?: Color.TRANSPARENT)
}

fun showThemeEditor(context: Context, current: RadioTheme, onSave: (RadioTheme) -> Unit) {
    val form = column(context).apply {
        setPadding(dp(context, 20), dp(context, 12), dp(context, 20), dp(context, 12))
        addView(text(context, "Choose a swatch or enter a hex color (#RRGGBB).", Color.LTGRAY))
    }
    val preview = column(context).apply {
        setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12))
    }
    val panel = column(context).apply {
        setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
    }
    val name = text(context, "Station name")
    val frequency = text(context, "98.7 MHz").apply { textSize = 24f }
    panel.addView(name); panel.addView(frequency)
    preview.addView(panel)
    form.addView(preview, LinearLayout.LayoutParams(-1, -2).apply {
        topMargin = dp(context, 12); bottomMargin = dp(context, 12)
    })

    // This order must match themeColors and draft, because the field index selects the color.
    val labels = listOf("Page background", "Panel background", "Main font color", "Accent font color")
    val fields = ArrayList<EditText>()
    labels.forEachIndexed { index, label ->
        text(context, label).apply { setPadding(0, dp(context, 8), 0, 0) }.also(form::addView)
        val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val swatch = View(context)
        val input = EditText(context).apply {
            contentDescription = label
            setSingleLine(); textSize = 18f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setTextColor(Color.WHITE); backgroundTintList = ColorStateList.valueOf(Color.LTGRAY)
            setText(RadioTheme.hex(themeColors(current)[index]))
        }
        fields.add(input)
        row.addView(input, LinearLayout.LayoutParams(0, dp(context, 48), 1f))
        row.addView(swatch, LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)).apply {
            marginStart = dp(context, 12)
        })

        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(updated: Editable?) {
                // Clears any error Save put on this field as soon as the user edits it.
                input.error = null
                input.updateSwatch(swatch, context)
                updatePreview(fields, preview, panel, name, frequency, context)
            }
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        input.updateSwatch(swatch, context)
        form.addView(row)
        val swatches = LinearLayout(context)
        listOf(0x111316, 0x191C20, 0xFFFFFF, 0xF5F2EC, 0xFF5252, 0xFFB300,
            0x66BB6A, 0x42A5F5, 0xAB47BC).forEach { rgb ->
            val color = 0xFF000000.toInt() or rgb
            val button = Button(context).apply {
                contentDescription = "$label ${RadioTheme.hex(color)}"
                background = rounded(context, color)
                minimumWidth = 0; minWidth = 0
                // Setting the text runs this field's watcher, which updates the swatch and the
                // preview.
                setOnClickListener { input.setText(RadioTheme.hex(color)) }
            }
            swatches.addView(button, LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)).apply {
                marginEnd = dp(context, 8)
            })
        }
        form.addView(HorizontalScrollView(context).apply { addView(swatches) })
    }
    // No watcher ran while the fields were being built, so the preview gets its first full paint
    // here.
    updatePreview(fields, preview, panel, name, frequency, context)

    // The buttons get null listeners here and real ones after show(). A listener set directly on
    // the button replaces AlertDialog's auto-dismiss, which lets Save keep the dialog open on bad
    // input and lets Reset stay open.
    val dialog = AlertDialog.Builder(context)
        .setTitle("Edit theme").setView(ScrollView(context).apply { addView(form) })
        .setPositiveButton("Save", null).setNegativeButton("Cancel", null)
        .setNeutralButton("Reset defaults", null).create()
    dialog.show()
    // The dialog frame always uses the default surface color, not the color being edited.
    dialog.window?.setBackgroundDrawable(rounded(context, RadioTheme.DEFAULT.surface))
    listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
        AlertDialog.BUTTON_NEUTRAL).forEach { dialog.getButton(it).setTextColor(Color.WHITE) }
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
        // Each setText fires that field's watcher, so swatches, errors and the preview all
        // refresh.
        fields.forEachIndexed { index, field ->
            field.setText(RadioTheme.hex(themeColors(RadioTheme.DEFAULT)[index]))
        }
    }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // Every invalid field is collected so that each one gets an error, and focus goes to the
        // first of them.
        val invalid = fields.filter { field -> RadioTheme.parse(field.text.toString()) == null }
        if (invalid.isNotEmpty()) {
            invalid.forEach { it.error = "Enter six hex digits, e.g. #FF5252" }
            invalid.first().requestFocus()
            return@setOnClickListener
        }
        // After the check above this should not be null, so the elvis only guards the type.
        val draft = draft(fields) ?: return@setOnClickListener
        // The theme is saved before dismiss and before the callback, so onSave receives a theme
        // that is already persisted.
        draft.save(context)
        dialog.dismiss()
        onSave(draft)
    }
}
