/*
 * Refreshes the activity's artwork on each emitted string map, ignoring its contents.
 */
package de.calsatra

import kotlinx.coroutines.flow.FlowCollector

internal class MapCollector(private val activity: MainActivity) : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) { activity.refreshArtwork() }
}
