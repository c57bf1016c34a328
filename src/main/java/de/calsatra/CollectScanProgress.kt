/*
 * Never returns normally; each scan progress emission re-renders current state.
 */
package de.calsatra

internal suspend fun collectScanProgress(activity: MainActivity): Nothing =
    activity.repository.scanProgress.collect(ScanProgressCollector(activity))
