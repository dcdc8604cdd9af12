/*
 * Turns a GPS point into Trox entrance data by converting its latitude and longitude to UTM and
 * choosing which station code the entrance is attached to.
 */
@file:JvmName("TroxEntranceInfoKt")

package com.example.dalnetec.data.survey

import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPoint

/**
 * Trox entrance information from the GPS position; null if the position is not a plausible WGS84 one.
 */
fun buildTroxEntranceInfo(point: TopoPoint, stations: List<SurveyStation>): TroxEntranceInfo? {
    if (!isPlausibleWgs84(point.latitude, point.longitude)) return null
    val utm = latLonToUtm(point.latitude, point.longitude) ?: return null
    // Matches the point's name against station codes ignoring case, so "e1" finds "E1"; the first
    // match in list order wins.
    val entrance = stations.find { it.code.equals(point.name, ignoreCase = true) }
    // Fallback order: the earliest-created reference station's code, otherwise "0".
    val stationCode =
        entrance?.code
            ?: stations.filter { it.isReference }.minByOrNull { it.createdAtEpochMillis }?.code
            ?: "0"
    return TroxEntranceInfo(
        utmEastingM = utm.eastingM,
        utmNorthingM = utm.northingM,
        altitudeM = point.altitudeMeters ?: 0.0,
        stationCode = stationCode,
        utmZone = utm.zone,
        hemisphereNorth = utm.hemisphereNorth,
    )
}
