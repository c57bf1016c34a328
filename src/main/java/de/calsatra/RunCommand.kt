/*
 * Runs one radio command against the repository. Commands outside a small set cancel any running
 * scan first. ACTIVATE and RELEASE are handled locally, and most other commands are sent directly.
 * The four scan commands are checked against the seek state on protocol V1, and AUTO_START also
 * resets scan bookkeeping and starts a 90-second watchdog before the command is sent.
 */
package de.calsatra

import android.os.Bundle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun RadioRepository.runCommand(command: RadioCommand, data: Bundle) {
    // These commands do not interrupt a running scan
    if (command !in setOf(RadioCommand.AF, RadioCommand.TA, RadioCommand.ST, RadioCommand.LOC, RadioCommand.PTY, RadioCommand.PTY_INDEX)) cancelScan()
    when (command) {
        RadioCommand.ACTIVATE -> {
            activate()
            return
        }
        RadioCommand.RELEASE -> {
            releaseSource()
            return
        }
        RadioCommand.SCAN_START, RadioCommand.SCAN_STOP, RadioCommand.AUTO_START, RadioCommand.AUTO_STOP -> {
            val current = state.value
            // On V1, AUTO_STOP with seek 6 proceeds, AUTO_STOP with seek 0 returns without
            // sending, and SCAN_START with seek 8 throws; other protocols skip these checks.
            if (current.protocol == Protocol.V1) {
                val seek = current.seekState ?: error("Search state unavailable")
                val manual = command == RadioCommand.AUTO_START || command == RadioCommand.AUTO_STOP
                val starts = command == RadioCommand.AUTO_START || command == RadioCommand.SCAN_START
                val active = if (manual) seek == 6 else seek in 7..10
                if (starts && seek != 0) throw IllegalArgumentException("Stop the current scan first")
                if (!starts && !active) return
            }
            if (command == RadioCommand.AUTO_START) {
                // This holds on every protocol, and a null seek state fails it as well.
                require(current.seekState == 0) { "Wait for the tuner to stop before scanning" }
                activate()
                pendingScanStop.clear()
                scanRequested = true
                scanBand = current.band
                progress.value = "Finding stations…"
                scanBand?.let { store.replaceScan(it, emptyList()) }
                publish()
                // Give up on the scan if it has not finished after 90 seconds
                scanWatchdog = scope.launch {
                    delay(90_000L)
                    // When the collector has already finished the scan it clears scanRequested and
                    // cancels this job, so a late wake-up does nothing.
                    if (!scanRequested) return@launch
                    scanWatchdog = null
                    cancelScan()
                    try {
                        if (state.value.seekState != 0) send(RadioCommand.STOP_SEEK)
                        showMessage("Scan timed out · keeping stations found so far")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        showMessage("Scan timed out · radio did not confirm Stop")
                    }
                }
            }
        }
        else -> {
            send(command, data)
            return
        }
    }
    // Only scan commands reach this point; a failed send cancels the scan before the error
    // propagates.
    try {
        send(command, data)
    } catch (error: Exception) {
        cancelScan()
        throw error
    }
}
