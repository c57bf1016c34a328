/*
 * On each favorites change, redraws the favorites, then re-renders the current model state. The
 * emitted list itself is ignored.
 */
package de.calsatra

import kotlinx.coroutines.flow.FlowCollector

internal class FavoritesCollector(private val activity: MainActivity) : FlowCollector<List<FavoriteStation>> {
    override suspend fun emit(value: List<FavoriteStation>) {
        activity.renderFavorites(); activity.render(activity.model.state.value)
    }
}
