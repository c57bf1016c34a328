/*
 * Reacts to each emitted radio state by updating the shared repository. Name observations that
 * differ from the last seen set are stored and prefetched, then the state is published as the
 * latest snapshot. A pending seek stop may be sent, presets are imported, and while a scan is
 * requested its results are stored and the scan is finished when seeking settles. The
 * previous-state reference supplies the last emission for comparisons and is overwritten only at
 * the end.
 */
package de.calsatra

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectSelectedCollector(
    private val repository: RadioRepository,
    private val previous: Ref.ObjectRef<RadioState>,
) : FlowCollector<RadioState> {
    override suspend fun emit(state: RadioState) {
        // The seen set is replaced right after this diff, so an observation is stored and
        // prefetched once and again only when its value changes.
        val changed = state.nameObservations.filterNot { (key, observed) ->
            repository.seenObservations[key] == observed
        }
        repository.seenObservations = state.nameObservations
        changed.forEach { (key, observed) ->
            repository.store.remember(mapOf(key to observed.name), observed.receivedAt, repository.locations.current())
            repository.prefetch(observed.name)
        }
        repository.latestSnapshot = state
        repository.publish()
        if (!state.connected) {
            repository.pendingScanStop.clear()
        } else if (repository.pendingScanStop.consume(state.seekState, System.currentTimeMillis())) {
            // The submitted block re-reads the live state rather than this emission, so STOP_SEEK
            // goes out only if seeking is still at 6 when it runs.
            repository.submit {
                if (repository.state.value.seekState == 6) {
                    repository.send(RadioCommand.STOP_SEEK)
                }
            }
        }
        repository.store.importPresets(state)
        // Any change in results between emissions is stored, so partial results appear while the
        // scan runs.
        if (repository.scanRequested && state.scanResults != previous.element.scanResults) {
            repository.scanBand?.let { repository.store.replaceScan(it, state.scanResults, location = repository.locations.current()) }
            repository.publish()
        }
        if (!state.connected || repository.scanBand?.let { state.band != it } == true) repository.cancelScan()
        // Completion is a transition from 6 on the previous emission to 0 on this one.
        if (repository.scanRequested && previous.element.seekState == 6 && state.seekState == 0) {
            repository.scanRequested = false
            repository.scanWatchdog?.cancel()
            repository.scanBand?.let { repository.store.replaceScan(it, state.scanResults, location = repository.locations.current()) }
            repository.publish()
            // Only a zero upper half of the raw seek state starts the name pass
            if ((state.integer("state.radio.seek_state") ?: 0) ushr 16 == 0) repository.startNamePass() else repository.progress.value = null
        }
        // Must stay last, because every comparison above reads the prior emission.
        previous.element = state
    }
}
