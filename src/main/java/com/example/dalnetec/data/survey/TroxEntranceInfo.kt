/*
 * Holds a Trox entrance: UTM metres with zone and hemisphere, altitude and station code.
 */
package com.example.dalnetec.data.survey

data class TroxEntranceInfo(
    val utmEastingM: Double,
    val utmNorthingM: Double,
    val altitudeM: Double,
    val stationCode: String,
    val utmZone: Int,
    val hemisphereNorth: Boolean,
)
