package de.calsatra

suspend fun RadioRepository.handleFocus() {
  val oem = backend is OemCarServiceRadioBackend
  val carHolds = oem &&
    backend?.state?.value?.integer("state.app.cur_source") == 65_536
  if (oem && carHolds && listening) {
    // The car's tuner source is active while listening: keep it and only clear the message.
    showMessage("")
  } else {
    // Otherwise stop scanning, release the source and tell the user how to resume.
    cancelScan(); releaseSource()
    showMessage("Audio paused · tap Listen to resume")
  }
}
