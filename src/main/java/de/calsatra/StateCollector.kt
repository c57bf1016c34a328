/*
 * Renders each emitted state directly, unlike collectors that reread the model's current value.
 */
package de.calsatra

import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(private val activity: MainActivity) : FlowCollector<RadioState> {
    override suspend fun emit(value: RadioState) { activity.render(value) }
}
