/*
 * Suspends while collecting the view model's radio state, refreshing band, audio-option and
 * programme-type buttons on each emission.
 */
package de.calsatra

import android.widget.Button

internal suspend fun MainActivity.observeOptionsState(
    bandButtons: Map<RadioBand, Button>,
    audioOptions: List<Pair<String, Pair<String, RadioCommand>>>,
    programmeButton: Button,
    audioButtons: Map<String, Button>
) {
    model.state.collect(OptionsStateCollector(bandButtons, audioOptions, this, programmeButton, audioButtons))
}
