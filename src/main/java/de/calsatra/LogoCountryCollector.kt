/*
 * Refreshes artwork whenever the logo country emits; the value is unused.
 */
package de.calsatra

import kotlinx.coroutines.flow.FlowCollector

internal class LogoCountryCollector(private val activity: MainActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) { activity.refreshArtwork() }
}
