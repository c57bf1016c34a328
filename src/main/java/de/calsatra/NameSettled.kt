package de.calsatra

// True once the radio is disconnected, tuned elsewhere, seeking, or a name for the station
// arrived after reading started.
internal fun RadioState.isNameSettled(station: RadioPreset, readingStarted: Long): Boolean = !connected ||
  frequencyKhz != station.frequencyKhz ||
  seekState != 0 ||
  (
    nameObservations[stationKey(station.band, station.frequencyKhz)]?.receivedAt
      ?: 0L
  ) > readingStarted
