/*
 * Suspends until the radio disconnects or reaches the preset's frequency, then returns that state.
 */
package de.calsatra

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal suspend fun StateFlow<RadioState>.firstTuned(station: RadioPreset): RadioState = first { it.isDisconnectedOrTuned(station) }
