/*
 * Never returns normally; hands every favorites emission to FavoritesCollector.
 */
package de.calsatra

internal suspend fun collectFavorites(activity: MainActivity): Nothing =
    activity.repository.favorites.collect(FavoritesCollector(activity))
