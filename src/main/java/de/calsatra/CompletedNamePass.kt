package de.calsatra

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tunes to each unnamed preset in turn and waits for the radio to report it.
 * Returns false as soon as the radio disconnects, leaves the preset's band,
 * is seeking or ends up on another frequency.
 */
internal suspend fun completedNamePass(
    unnamed: List<RadioPreset>,
    repository: RadioRepository,
    live: StateFlow<RadioState>,
): Boolean = unnamed.withIndex().all { (index, preset) ->
    if (!repository.state.value.connected || repository.state.value.band != preset.band) return false
    if (repository.state.value.seekState != 0) return false
    repository.progress.value = "Reading station names ${index + 1}/${unnamed.size}"

    // Taken before tuning so only reports stamped after this request can satisfy the second wait.
    val started = System.currentTimeMillis()
    repository.tuneTo(preset.band, preset.frequencyKhz)

    // Not reaching the preset within two seconds ends the whole pass with false.
    val tuned = withTimeoutOrNull(2000L) {
        live.first { state ->
            state.band == preset.band &&
                state.frequencyKhz == preset.frequencyKhz
        }
    } ?: return false
    if (!tuned.connected) return false

    val received = withTimeoutOrNull(6500L) { live.firstNameSettled(preset, started) }
    // No fresh report within 6.5 seconds still counts as done, so the pass moves on.
    received == null || (received.connected && received.frequencyKhz == preset.frequencyKhz && received.seekState == 0)
}
