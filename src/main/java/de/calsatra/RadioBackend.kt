package de.calsatra

import android.os.Bundle
import kotlinx.coroutines.flow.StateFlow

/** Connection and command contract for a radio backend. */
interface RadioBackend {
    val state: StateFlow<RadioState>
    suspend fun connect()
    suspend fun disconnect()
    /**
     * Commands without arguments can omit data and receive an empty Bundle.
     */
    suspend fun execute(command: RadioCommand, data: Bundle = Bundle())
}
