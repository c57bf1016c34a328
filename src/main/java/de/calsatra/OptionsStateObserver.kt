package de.calsatra

import android.widget.Button

internal suspend fun MainActivity.observeOptionsState(
    buttons: Map<RadioBand, Button>,
    audioButtons: List<Pair<String, Pair<String, RadioCommand>>>,
    powerButton: Button,
    audioButtons2: Map<String, Button>
) {
    // Suspends for as long as model.state keeps emitting.
    model.state.collect(OptionsStateCollector(buttons, audioButtons, this, powerButton, audioButtons2))
}
