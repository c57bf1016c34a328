package de.calsatra

import android.graphics.Bitmap

/**
 * Both arguments go to the artwork loader unchanged; country may be null.
 */
internal suspend fun RadioRepository.loadArtwork(name: String, country: String?): Bitmap? =
    artwork.load(name, country.orEmpty())
