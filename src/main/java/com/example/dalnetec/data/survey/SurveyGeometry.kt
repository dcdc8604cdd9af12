/*
 * Converts a shot's length, azimuth and clino into east, north and altitude offsets, and builds
 * the reverse reading of a shot.
 */
package com.example.dalnetec.data.survey

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object SurveyGeometry {

    fun deltaEastingNorthingAltitude(
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double
    ): Triple<Double, Double, Double> {
        val azRad = azimuthDeg * PI / 180.0
        val clinoRad = clinoDeg * PI / 180.0
        // Clino splits the length into horizontal and vertical parts: 10 m at 30° gives 8.66 m
        // horizontal and 5 m up, and azimuth 90° puts all of the horizontal part on east.
        val horiz = lengthM * cos(clinoRad)
        val dE = horiz * sin(azRad)
        val dN = horiz * cos(azRad)
        val dA = lengthM * sin(clinoRad)
        return Triple(dE, dN, dA)
    }

    /**
     * Inverse leg (length, azimuth, clino): same length, azimuth +180°, opposite clino.
     */
    fun inverseLeg(
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double
    ): Triple<Double, Double, Double> =
        Triple(lengthM, ((azimuthDeg + 180.0) % 360.0 + 360.0) % 360.0, -clinoDeg)
}
