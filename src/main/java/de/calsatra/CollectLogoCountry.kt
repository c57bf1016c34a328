/*
 * Never returns normally; each logo country emission refreshes the artwork.
 */
package de.calsatra

internal suspend fun collectLogoCountry(activity: MainActivity): Nothing =
    activity.repository.logoCountry.collect(LogoCountryCollector(activity))
