/*
 * Converts WGS84 latitude and longitude in degrees into a UTM zone, hemisphere, easting and
 * northing, and formats that result as a one-line label. latLonToUtm takes the zone and central
 * meridian from the longitude. It then combines the radius of curvature, the meridional arc from
 * meridionalArc and power series in the longitude offset. isPlausibleWgs84 is a separate sanity
 * check on a coordinate pair and does not call the converter.
 */
package com.example.dalnetec.data.survey

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Semi-major axis in metres, first and second eccentricity squared of the WGS84 ellipsoid, and the
 * UTM central scale factor.
 */
private const val WGS84_A = 6_378_137.0
private const val WGS84_E2 = 0.0066943799901413165
private const val WGS84_E_PRIME_2 = 0.006739496742276434
private const val UTM_K0 = 0.9996

/** UTM on WGS84 (standard zones, without the Norwegian exceptions). */
fun latLonToUtm(latitudeDeg: Double, longitudeDeg: Double): UtmPosition? {
    if (!latitudeDeg.isFinite() || !longitudeDeg.isFinite()) return null
    // Outside the UTM latitude band of -80 to 84 degrees the function returns null instead of
    // projecting.
    if (latitudeDeg < -80.0 || latitudeDeg > 84.0) return null

    // Six-degree zones counted eastward from 180°W; for example, longitude -3.7 gives floor(176.3
    // / 6) + 1 = zone 30. Longitude +180 belongs to the last zone, 60.
    val zone = (floor((longitudeDeg + 180.0) / 6.0).toInt() + 1).coerceAtMost(60)
    val latRad = latitudeDeg * PI / 180.0
    val lonRad = longitudeDeg * PI / 180.0
    // Central meridian of the zone in radians: zone 30 gives 30 × 6 − 183 = −3 degrees.
    val lonOriginRad = (zone * 6 - 183).toDouble() * PI / 180.0

    val n = WGS84_A / sqrt(1.0 - WGS84_E2 * sin(latRad).pow(2))
    val t = tan(latRad).pow(2)
    val c = WGS84_E_PRIME_2 * cos(latRad).pow(2)
    val deltaLon = cos(latRad) * (lonRad - lonOriginRad)
    val m = meridionalArc(latRad, WGS84_A, WGS84_E2)

    val easting = UTM_K0 * n * (
        deltaLon +
            (1.0 - t + c) * deltaLon.pow(3) / 6.0 +
            (5.0 - 18.0 * t + t.pow(2) + 72.0 * c - 58.0 * WGS84_E_PRIME_2) * deltaLon.pow(5) / 120.0
        ) + 500_000.0

    var northing = UTM_K0 * (
        m +
            n * tan(latRad) * (
                deltaLon.pow(2) / 2.0 +
                    (5.0 - t + 9.0 * c + 4.0 * c.pow(2)) * deltaLon.pow(4) / 24.0 +
                    (61.0 - 58.0 * t + t.pow(2) + 600.0 * c - 330.0 * WGS84_E_PRIME_2) * deltaLon.pow(6) / 720.0
                )
        )
    val hemisphereNorth = latitudeDeg >= 0.0
    // South of the equator the 10,000,000 m false northing keeps northings positive; latitude
    // exactly 0 counts as north.
    if (!hemisphereNorth) {
        northing += 10_000_000.0
    }

    return UtmPosition(
        zone = zone,
        hemisphereNorth = hemisphereNorth,
        eastingM = easting,
        northingM = northing
    )
}

private fun meridionalArc(phi: Double, a: Double, e2: Double): Double {
    val e4 = e2 * e2
    val e6 = e4 * e2
    return a * (
        (1.0 - e2 / 4.0 - 3.0 * e4 / 64.0 - 5.0 * e6 / 256.0) * phi -
            (3.0 * e2 / 8.0 + 3.0 * e4 / 32.0 + 45.0 * e6 / 1024.0) * sin(2.0 * phi) +
            (15.0 * e4 / 256.0 + 45.0 * e6 / 1024.0) * sin(4.0 * phi) -
            (35.0 * e6 / 3072.0) * sin(6.0 * phi)
        )
}

fun formatUtm(position: UtmPosition): String {
    val hemi = if (position.hemisphereNorth) "N" else "S"
    val e = position.eastingM.roundToInt()
    val n = position.northingM.roundToInt()
    return "UTM ${position.zone}$hemi $e E $n N"
}

fun isPlausibleWgs84(latitude: Double, longitude: Double): Boolean {
    if (!latitude.isFinite() || !longitude.isFinite()) return false
    if (latitude !in -89.9..89.9 || longitude !in -180.0..180.0) return false
    // Rejects any point within one degree of latitude 0 and longitude 0, so (0.5, −0.3) returns
    // false while (2.0, 0.0) passes.
    return !(kotlin.math.abs(latitude) <= 1.0 && kotlin.math.abs(longitude) <= 1.0)
}
