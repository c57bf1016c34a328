/*
 * An observation is fresh if it arrived within STATION_TTL_MS and, when both locations are known,
 * within 200 km.
 */
package de.calsatra

data class StationObservation(
    val name: String,
    val receivedAt: Long,
    val location: StationLocation? = null,
) {
    fun isFresh(now: Long, current: StationLocation?): Boolean =
        now - receivedAt in 0L..<STATION_TTL_MS &&
            (location == null || current == null || location.distanceKm(current) <= 200.0)
}
