/*
 * Suspends until the radio state counts the preset's name as settled after readingStarted, then
 * returns that state.
 */
package de.calsatra

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal suspend fun StateFlow<RadioState>.firstNameSettled(
  station: RadioPreset,
  readingStarted: Long,
): RadioState = first { it.isNameSettled(station, readingStarted) }
