package de.calsatra

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts five independent collectors in the receiver scope. Each runs until that scope is
 * cancelled.
 */
internal fun CoroutineScope.startupBlock(activity: MainActivity) {
    launch { collectState(activity) }
    launch { collectFavorites(activity) }
    launch { collectLogoCountry(activity) }
    launch { collectScanProgress(activity) }
    // The emitted logo collection itself is not used; every change refreshes all artwork.
    launch { activity.repository.customLogos.collect(MapCollector(activity)) }
}
