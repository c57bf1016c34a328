/*
 * Pairs each command with the key sent to the backend. Only TUNE, BAND, CYCLE_BAND, SAVE_PRESET
 * and SELECT_PRESET are flagged synchronous.
 */
package de.calsatra

/** Internal radio commands with their wire keys. */
enum class RadioCommand(val wire: String, val synchronous: Boolean = false) {
    TUNE("set_main_freq", true),
    BAND("switch_to_band", true),
    CYCLE_BAND("switch_band", true),
    STEP_UP("step_next"),
    STEP_DOWN("step_prev"),
    SEEK_UP("seek_next"),
    SEEK_DOWN("seek_prev"),
    STOP_SEEK("seek_stop"),
    AUTO_START("start_search"),
    AUTO_STOP("stop_search"),
    SCAN_START("start_scan"),
    SCAN_STOP("stop_scan"),
    NEXT_PRESET("channel_next"),
    PREVIOUS_PRESET("channel_prev"),
    SAVE_PRESET("save_pos", true),
    SELECT_PRESET("select_pos", true),
    AF("af_on"),
    TA("ta_on"),
    ST("st_on"),
    LOC("loc_on"),
    PTY("pty_on"),
    PTY_INDEX("pty_sel_index"),
    /**
     * These two carry an empty wire key, unlike every other command.
     */
    ACTIVATE(""),
    RELEASE("")
}
