/*
 * Never returns normally; renders each model state emission via StateCollector.
 */
package de.calsatra

internal suspend fun collectState(activity: MainActivity): Nothing = activity.model.state.collect(StateCollector(activity))
