/*
 * Runs a suspending radio action and turns any failure except cancellation into a user message
 * chosen by exception type and connection state.
 */
package de.calsatra

import java.util.concurrent.CancellationException

internal suspend fun RadioRepository.submitAction(action: suspend () -> Unit) = try {
    action()
} catch (exception: CancellationException) {
    // Rethrown so coroutine cancellation still propagates instead of appearing as an error
    // message.
    throw exception
} catch (exception: Exception) {
    showMessage(
        when {
            exception is IllegalArgumentException -> exception.message ?: "Check your selection"
            state.value.connected -> "Radio could not complete that action"
            else -> "Waiting for the car radio…"
        },
    )
}
