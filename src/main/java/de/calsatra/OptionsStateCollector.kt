package de.calsatra

import android.widget.Button
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class OptionsStateCollector(
    private val buttons: Map<RadioBand, Button>,
    private val audioButtons: List<Pair<String, Pair<String, RadioCommand>>>,
    private val activity: MainActivity,
    private val powerButton: Button,
    private val audioButtons2: Map<String, Button>
) : FlowCollector<RadioState> {
    /**
     * Controls are enabled only while oem(state) holds and busy(state) does not.
     */
    override suspend fun emit(value: RadioState) {
                val state = value
                buttons.forEach { (band, button) ->
                    activity.enable(button, activity.oem(state) && !activity.busy(state))
                    button.setTextColor(if (state.band == band) activity.amber else activity.ink)
                }
                audioButtons.forEach { (audioKey, config) ->
                    val flagKey = "data.radio.${audioKey.lowercase(Locale.ROOT)}_on"
                    val flag = state.flag(flagKey)
                    // This throws if audioButtons2 has no button for a key listed in audioButtons.
                    val btn = audioButtons2.getValue(audioKey)
                    // A missing flag means the radio does not report this option
                    val flagLabel = when (flag) {
                        true -> "On"
                        false -> "Off"
                        null -> "Unavailable"
                    }
                    btn.text = "${config.first}  ·  $flagLabel"
                    btn.setTextColor(if (flag == true) activity.amber else activity.ink)
                    activity.enable(btn, activity.oem(state) && flag != null && !activity.busy(state))
                }
                // The power button stays disabled unless the radio reports the pty_on flag at all.
                activity.enable(powerButton, activity.oem(state) && state.flag("data.radio.pty_on") != null && !activity.busy(state))
    }
}
