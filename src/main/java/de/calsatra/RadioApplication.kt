/*
 * Holds one lazily created repository and station artwork for the application process.
 */
package de.calsatra

import android.app.Application

class RadioApplication : Application() {
	val repository by lazy { RadioRepository(this) }
	val artwork by lazy { StationArtwork(this) }
}
