/*
 * Keeps radio favorites, a country code, logo URLs, and timestamped station-name and scan
 * observations in a private SharedPreferences file as JSON strings, and exposes favorites, country
 * and logos as StateFlows. Everything is read once during construction. After that, each mutator
 * first replaces its in-memory value and then writes the matching key with apply. All favorite
 * changes go through save, which also sets the imported flag, so importPresets stops acting once
 * anything has been saved.
 */
package de.calsatra

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class StationStore(context: Context) {
    /**
     * This must stay above the flow properties, because their initializers run in declaration
     * order and read it.
     */
    private val preferences = context.getSharedPreferences("stations", Context.MODE_PRIVATE)
    private val mutableFavorites = MutableStateFlow(loadFavorites())
    val favorites: StateFlow<List<FavoriteStation>> = mutableFavorites.asStateFlow()
    private val mutableCountry = MutableStateFlow(preferences.getString("country", "DE") ?: "DE")
    val country: StateFlow<String> = mutableCountry.asStateFlow()
    private val mutableLogos = MutableStateFlow(readMap("logos"))
    val logos: StateFlow<Map<String, String>> = mutableLogos.asStateFlow()
    /**
     * RDS names and scan results share the StationObservation shape but are stored under separate
     * keys; cachedNames joins them by key in foundStations.
     */
    private var observations = readObservations("rds_observations")
    private var discovered = readObservations("scan_observations")
    private var customNames = readMap("favorite_names")

    fun cachedNames(now: Long = System.currentTimeMillis(), location: StationLocation? = null) =
        observations.filterValues { it.isFresh(now, location) }.mapValues { it.value.name }

    /**
     * A malformed entry, such as one missing "time", fails the whole read and yields an empty map,
     * not just a skipped entry; a location is restored only when both lat and lon exist.
     */
    private fun readObservations(key: String) = runCatching {
        val source = JSONObject(preferences.getString(key, "{}") ?: "{}")
        source.keys().asSequence().associateWith { key ->
            val value = source.getJSONObject(key)
            StationObservation(
                cleanStationName(value.optString("name")),
                value.getLong("time"),
                if (value.has("lat") && value.has("lon")) StationLocation(value.getDouble("lat"), value.getDouble("lon")) else null,
            )
        }
    }.getOrDefault(emptyMap())

    /**
     * This rewrites the whole map under the key and also deletes the "rds_names" entry on every
     * write.
     */
    private fun writeObservations(key: String, values: Map<String, StationObservation>) {
        preferences.edit()
            .putString(key, JSONObject(values.mapValues { (_, value) -> JSONObject()
                .put("name", value.name)
                .put("time", value.receivedAt)
                .apply {
                    value.location?.let { put("lat", it.latitude); put("lon", it.longitude) }
                }
            }).toString())
            .remove("rds_names")
            .apply()
    }

    /**
     * Keys must be "bandId:kHz". For example, with band id 1, "1:87500" becomes a preset at 87500
     * kHz named by a fresh RDS observation or left blank, while "2:87500", "1:x" or "1:0" are
     * skipped.
     */
    fun foundStations(band: RadioBand?, now: Long = System.currentTimeMillis(), location: StationLocation? = null) = if (band == null) emptyList() else {
        val names = cachedNames(now, location)
        discovered.filterValues { it.isFresh(now, location) }.keys.mapNotNull { key ->
            val parts = key.split(":")
            if (parts.size != 2 || parts[0] != band.id.toString()) return@mapNotNull null
            val frequency = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return@mapNotNull null
            RadioPreset(0, band, frequency, names[key].orEmpty())
        }.sortedBy { it.frequencyKhz }
    }

    fun replaceScan(band: RadioBand, stations: List<RadioPreset>, now: Long = System.currentTimeMillis(), location: StationLocation? = null) {
        // Only this band's entries are replaced, with at most 512 new ones, all stamped with an
        // empty name, the given time and the given location.
        discovered = discovered.filterKeys { !it.startsWith("${band.id}:") } + stations
            .filter { it.band == band && it.frequencyKhz > 0 }.take(512)
            .associate { stationKey(it.band, it.frequencyKhz) to StationObservation("", now, location) }
        writeObservations("scan_observations", discovered)
    }

    /**
     * The item is removed and then inserted at position in the shortened list, so [A,B,C] moving A
     * to 2 gives [B,C,A]; an unknown key, an out-of-range position or the same index saves
     * nothing.
     */
    fun move(key: String, position: Int) {
        val mutable = mutableFavorites.value.toMutableList()
        val index = mutable.indexOfFirst { it.key == key }
        if (index >= 0 && position in mutable.indices && index != position) {
            mutable.add(position, mutable.removeAt(index))
            save(mutable)
        }
    }

    /**
     * Any parse failure yields an empty map.
     */
    private fun readMap(key: String) = runCatching {
        val source = JSONObject(preferences.getString(key, "{}") ?: "{}")
        source.keys().asSequence().associateWith { source.getString(it) }
    }.getOrDefault(emptyMap())

    /**
     * Only the first 36 array entries are read; entries with an unknown band or a non-positive kHz
     * are dropped, and on duplicate keys the first wins.
     */
    private fun loadFavorites(): List<FavoriteStation> {
        return runCatching {
            val source = JSONArray(preferences.getString("favorites", "[]"))
            List(minOf(source.length(), 36)) { index ->
                val value = source.getJSONObject(index)
                val band = RadioBand.fromId(value.optInt("band", -1)) ?: return@List null
                val frequency = value.optInt("khz").takeIf { it > 0 } ?: return@List null
                FavoriteStation(
                    band,
                    frequency,
                    cleanStationName(value.optString("name")),
                )
            }.filterNotNull().distinctBy { it.key }
        }.getOrDefault(emptyList())
    }

    private fun save(values: List<FavoriteStation>) {
        mutableFavorites.value = values
        val source = JSONArray()
        values.forEach {
            source.put(
                JSONObject()
                    .put("band", it.band.id)
                    .put("khz", it.frequencyKhz)
                    .put("name", it.name),
            )
        }
        preferences.edit()
            .putString("favorites", source.toString())
            .putBoolean("imported", true)
            .apply()
    }

    /**
     * This runs only while connected and before any save; list 1 is preferred, list 0 is the
     * fallback, and the first 6 unique stations are used. If both lists are empty nothing is
     * saved, so a later call tries again.
     */
    fun importPresets(state: RadioState) {
        if (!preferences.getBoolean("imported", false) && state.connected) {
            val stations = state.stations(1).filter { it.frequencyKhz > 0 }
                .ifEmpty { state.stations(0).filter { it.frequencyKhz > 0 } }
            if (stations.isNotEmpty()) save(
                stations.distinctBy { stationKey(it.band, it.frequencyKhz) }.take(6).map {
                    FavoriteStation(it.band, it.frequencyKhz, it.name)
                },
            )
        }
    }

    fun add(station: FavoriteStation) {
        require(station.frequencyKhz > 0)
        val value = mutableFavorites.value
        // A duplicate returns before the size check, so re-adding a known station at 36 does not
        // throw.
        if (value.any { it.key == station.key }) return
        require(value.size < 36) { "You can save up to 36 favorites" }
        save(value + station)
    }

    fun remove(key: String) {
        // Dropping the custom name lets a re-added favorite take received names again.
        customNames = customNames - key
        preferences.edit().putString("favorite_names", JSONObject(customNames).toString()).apply()
        save(mutableFavorites.value.filterNot { it.key == key })
    }

    fun rename(key: String, name: String) {
        val clean = cleanStationName(name)
        // The name is recorded even for a key that is not currently a favorite, and it then
        // shields that key from remember.
        customNames = customNames + (key to clean)
        preferences.edit().putString("favorite_names", JSONObject(customNames).toString()).apply()
        save(mutableFavorites.value.map { if (it.key == key) it.copy(name = clean) else it })
    }

    fun remember(received: Map<String, String>, now: Long = System.currentTimeMillis(), location: StationLocation? = null) {
        if (received.isEmpty()) return
        // Names are cleaned first, and those left blank are dropped, for observations and favorites alike.
        val names = received.mapValues { cleanStationName(it.value) }.filterValues { it.isNotEmpty() }
        // Only the 512 most recently received observations are kept.
        observations = (observations + names.mapValues {
            StationObservation(it.value, now, location)
        }).entries.sortedBy { it.value.receivedAt }.takeLast(512).associate { it.key to it.value }
        writeObservations("rds_observations", observations)
        // Favorites with a custom name, or with no name in this batch, keep their current name;
        // saving only on change avoids a needless write.
        val updated = mutableFavorites.value.map {
            if (it.key in customNames) it else it.copy(name = names[it.key] ?: it.name)
        }
        if (updated != mutableFavorites.value) save(updated)
    }

    fun setLogo(key: String, url: String) {
        // A later URL replaces the earlier one for the same key.
        mutableLogos.value = mutableLogos.value + (key to url)
        preferences.edit().putString("logos", JSONObject(mutableLogos.value).toString()).apply()
    }

    fun setCountry(code: String) {
        // Exactly two uppercase ASCII letters are accepted, so "DE" passes while "de" or "DEU"
        // throw IllegalArgumentException.
        require(code.matches(Regex("[A-Z]{2}"))) { "Use a two-letter country code" }
        mutableCountry.value = code
        preferences.edit().putString("country", code).apply()
    }
}
