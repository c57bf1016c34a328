package de.calsatra

import android.widget.Button
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class OptionsStateCollector(
    private val bandButtons: Map<RadioBand, Button>,
    private val audioOptions: List<Pair<String, Pair<String, RadioCommand>>>,
    private val activity: MainActivity,
    private val programmeButton: Button,
    private val audioButtons: Map<String, Button>
) : FlowCollector<RadioState> {
    /**
     * Controls are enabled only while oem(state) holds and busy(state) does not.
     */
    override suspend fun emit(state: RadioState) {
                bandButtons.forEach { (band, button) ->
                    activity.enable(button, activity.oem(state) && !activity.busy(state))
                    button.setTextColor(if (state.band == band) activity.amber else activity.ink)
                }
                audioOptions.forEach { (audioKey, config) ->
                    val flagKey = "data.radio.${audioKey.lowercase(Locale.ROOT)}_on"
                    val flag = state.flag(flagKey)
                    // This throws if audioButtons has no button for a key listed in audioOptions.
                    val button = audioButtons.getValue(audioKey)
                    // A missing flag means the radio does not report this option
                    val flagLabel = when (flag) {
                        true -> "On"
                        false -> "Off"
                        null -> "Unavailable"
                    }
                    button.text = "${config.first}  ·  $flagLabel"
                    button.setTextColor(if (flag == true) activity.amber else activity.ink)
                    activity.enable(button, activity.oem(state) && flag != null && !activity.busy(state))
                }
                // The programme-type button stays disabled unless the radio reports the pty_on flag at all.
                activity.enable(programmeButton, activity.oem(state) && state.flag("data.radio.pty_on") != null && !activity.busy(state))
    }
}
