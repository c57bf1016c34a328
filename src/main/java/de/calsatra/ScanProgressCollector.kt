/*
 * Re-renders from the model's current state on each scan progress emission, ignoring the text.
 */
package de.calsatra

import kotlinx.coroutines.flow.FlowCollector

internal class ScanProgressCollector(private val activity: MainActivity) : FlowCollector<String?> {
    override suspend fun emit(value: String?) { activity.render(activity.model.state.value) }
}
