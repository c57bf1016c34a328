package de.calsatra

/** Lifetime of a stored station observation: one hour. */
internal const val STATION_TTL_MS = 60 * 60 * 1000L
