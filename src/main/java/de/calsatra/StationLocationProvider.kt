/*
 * Tracks the newest fix reported by the network and GPS providers and returns a coarse station
 * location only when that fix is recent and accurate enough. start unregisters any earlier
 * subscription, seeds the cache from each enabled provider's last-known fix, and then subscribes
 * on the main looper. Both the seeds and the listener callbacks pass through accept. current
 * checks permission, age and accuracy before returning coordinates, and stop ends the updates.
 */
package de.calsatra

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock

/** Caches the most recent foreground location from the network and GPS providers. */
internal class StationLocationProvider(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private var latest: Location? = null
    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = accept(location)
        @Deprecated("Legacy Android callback")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
    }

    private fun accept(location: Location) {
        // Only a fix with a strictly later elapsed-realtime stamp replaces the cache, so a
        // late-arriving older fix cannot overwrite a newer one.
        if (latest == null || location.elapsedRealtimeNanos > latest!!.elapsedRealtimeNanos) latest = location
    }

    fun start() {
        stop()
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).forEach { provider ->
            runCatching {
                if (manager.isProviderEnabled(provider)) {
                    manager.getLastKnownLocation(provider)?.let(::accept)
                    // Asks for updates at most every 30 seconds and after at least 1000 metres of
                    // movement.
                    manager.requestLocationUpdates(provider, 30_000, 1_000f, listener, Looper.getMainLooper())
                }
            }
        }
    }

    fun stop() {
        runCatching { manager.removeUpdates(listener) }
    }

    fun current(): StationLocation? {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val location = latest ?: return null
        val age = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
        // Rejects fixes older than five minutes (5 × 60 × 10⁹ ns) and fixes stamped after the
        // current clock.
        if (age < 0 || age > 5 * 60_000_000_000L) return null
        // Fixes with no accuracy value, or with an accuracy radius over 20 km, are rejected.
        if (!location.hasAccuracy() || location.accuracy > 20_000f) return null
        return StationLocation(location.latitude, location.longitude)
    }
}
