package de.calsatra

import android.view.View
import androidx.core.view.isVisible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Starts five independent collectors in the receiver scope. Each runs until that scope is
 * cancelled.
 */
internal fun CoroutineScope.startupBlock(activity: MainActivity) {
    launch {
        // Each emission rewrites the whole panel from this one state.
        activity.model.state.collect { state ->
            activity.binding.statusText.text = state.status
            activity.binding.healthText.text = activity.health(state)
            activity.binding.stationText.text = activity.currentPlayingLabel(state)
            activity.binding.nowText.text = activity.nowPlayingText(state)
            activity.binding.signalText.text = activity.signalInfoText(state)
            activity.binding.audioText.text = activity.audioInfoText(state)
            activity.binding.eventText.text = activity.eventText(state)
            activity.binding.powerButton.text = activity.powerText(state)
            activity.binding.powerButton.setTextColor(if (state.sourceOn == false) activity.amber else activity.cream)
            activity.binding.scanFacePanel.isVisible = false
            activity.binding.scanStatusText.text = activity.scanStatusText(state)
            activity.binding.scanButton.text = activity.scanButtonText(state)
            activity.binding.scanButton.setTextColor(if (state.scanning) activity.amber else activity.ink)
            activity.binding.scanListButton.text = "SCAN LIST"
            activity.binding.scanListButton.setTextColor(if (state.scanning && state.scanMode == ScanMode.STATIONS) activity.amber else activity.ink)
            activity.binding.modeLed.setColorFilter(if (state.scanning || state.scanState == "scanning") activity.green else activity.offLed)
            activity.binding.scanMeterText.text = activity.scanMeterText(state)
            // The cursor display is on during a station-list scan, or whenever the scan state
            // string starts with "tuner_scan".
            val scanDisplayCursor = (state.scanMode == ScanMode.STATIONS && state.scanning) || state.scanState.startsWith("tuner_scan")
            activity.binding.rdsPtyText.text = activity.rdsPtyText(state, scanDisplayCursor)
            activity.binding.rdsStationPsText.text = activity.rdsStationPsText(state, scanDisplayCursor)
            activity.binding.rdsRadioTextText.text = activity.rdsRadioTextText(state, scanDisplayCursor)
            activity.binding.volumeSeek.progress = activity.volumeProgress(state)
            activity.binding.frequencyText.text = activity.displayedFrequencyLabel(state)
            activity.binding.ledRail.render(activity.ledRailState(state))
            // This when has no else branch, so every new ScanMode value must get a cache here.
            val scanCache = when (state.scanMode) {
                ScanMode.STATIONS -> activity.stationScanCache
                ScanMode.FREQUENCY -> activity.frequencyScanCache
            }
            // The child count is read before the sync so that auto-scroll fires only when the list
            // goes from empty to non-empty, not on every update.
            val previousSize = activity.binding.stationFlow.childCount
            activity.binding.stationFlow.visibility = View.GONE
            activity.syncPresets(activity.presets(state), state)
            scanCache.syncButtons(activity.scanEntries(state), state)
            val shouldAutoScroll = previousSize == 0 && activity.binding.stationFlow.childCount > 0
            if (shouldAutoScroll) {
                activity.scrollToStoredScanTarget(state)
            }
            activity.updateAnimation(state)
            // A preset slot the user has selected takes precedence over the preset reported in
            // state.
            activity.renderPresetDetail(activity.selectedPresetSlot ?: state.preset, state)
            activity.renderScanEntryDetail(state.station, state, force = false)
        }
    }
    launch {
        // Null fine values are dropped, and repeats are skipped, so the tuner default is written
        // only when the value changes.
        activity.model.state.map { it.station.scanFine }.filterNotNull().distinctUntilChanged().collect { fine ->
            activity.binding.tuner.defaultValue = fine
        }
    }
    launch {
        activity.model.rdsProgramTypeText
            .distinctUntilChanged()
            .collect { activity.binding.rdsTypeText.text = it }
    }
    launch {
        activity.model.rdsIdentText
            .distinctUntilChanged()
            .collect { activity.binding.rdsIdentText.text = it }
    }
    launch {
        // The logo is re-applied from the current state snapshot; the emitted logo collection
        // itself is not used.
        activity.repository.customLogos.collect {
            activity.applyCurrentPresetLogo(activity.model.state.value)
        }
    }
}
