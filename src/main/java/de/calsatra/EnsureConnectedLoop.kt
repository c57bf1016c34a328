package de.calsatra

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * Reconnects for as long as the scope is active. While the backend reports a
 * connection it polls every second; otherwise it waits with a doubling backoff
 * capped at 30 seconds before trying again.
 */
suspend fun RadioRepository.ensureConnectedLoop(scope: CoroutineScope) {
    var backoff = 1_000L
    while (scope.isActive) {
        try {
            connectSelected()
            backoff = 1_000L
            while (backend?.state?.value?.connected == true) delay(1_000)
        } catch (e: CancellationException) {
            // Rethrow cancellation so the loop ends rather than reporting it as a connection
            // failure.
            throw e
        } catch (e: Exception) {
            mutable.update { it.copy(connected = false, message = "Waiting for the car radio…") }
        }
        cancelScan()
        delay(backoff)
        // Successive waits run 1, 2, 4, 8, 16 seconds, then stay at 30.
        backoff = (backoff * 2).coerceAtMost(30_000)
    }
}
