/*
 * Gives UI code one lifecycle-aware handle on the application-wide repository, its state and its
 * artwork.
 */
package de.calsatra

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class RadioViewModel(application: Application) : AndroidViewModel(application) {
    val repository = (application as RadioApplication).repository
    val state = repository.state
    val artwork = (application as RadioApplication).artwork
}
