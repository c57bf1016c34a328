package de.calsatra

/** Logo entry for a station: name, image URL, country code and station id. */
data class StationLogo(val name: String, val url: String, val countryCode: String, val stationId: String)
