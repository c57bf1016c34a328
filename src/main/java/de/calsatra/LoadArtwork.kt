package de.calsatra

import android.graphics.Bitmap

/**
 * Both arguments go to the artwork loader; a null country is passed as empty, which matches no
 * country.
 */
internal suspend fun RadioRepository.loadArtwork(name: String, country: String?): Bitmap? =
    artwork.load(name, country.orEmpty())
