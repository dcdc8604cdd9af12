/*
 * Computes summary figures for a cave survey from its stations and shots. Development is the sum
 * of the lengths of shots that join two stations. Every station is then measured against one
 * reference station to find the greatest horizontal distance, depth below, rise above, and the
 * bearing of the farthest station. Returns null when there are no stations, or when there is no
 * joining length and fewer than two stations.
 */
@file:JvmName("SurveyCaveStatisticsKt")

package com.example.dalnetec.data.survey

import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

/**
 * Greatest depth, rise and horizontal distance from the **altitude and North/East position of the reference station** if there is one;
 * otherwise the first station created is taken as a provisional reference.
 */
fun computeSurveyCaveStatistics(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>
): SurveyCaveStatistics? {
    if (stations.isEmpty()) return null

    // Of several flagged references, the earliest created wins.
    val ref = stations.filter { it.isReference }.minByOrNull { it.createdAtEpochMillis }
        ?: stations.minByOrNull { it.createdAtEpochMillis }
        ?: return null

    val devM = shots
        .filter { it.toStationId != null }
        .sumOf { it.lengthM }
    // One station with no joining shots gives null, but two stations with no shots still give
    // statistics, all zero if they share a position.
    if (devM <= 0.0 && stations.size < 2) return null

    var far: SurveyStation? = null
    var maxHorizontalDistM = 0.0
    for (s in stations) {
        val dh = hypot(
            (s.eastingM - ref.eastingM),
            (s.northingM - ref.northingM)
        )
        // The comparison is strict, so ties keep the first station found; if every station sits on
        // the reference's position, far stays null and orientation is 0.
        if (dh > maxHorizontalDistM) {
            maxHorizontalDistM = dh
            far = s
        }
    }

    val refAlt = ref.altitudeM
    // The reference itself contributes 0, so both maxima are never negative.
    val maxDepth = stations.maxOf { max(0.0, refAlt - it.altitudeM) }
    val maxRise  = stations.maxOf { max(0.0, it.altitudeM - refAlt) }
    // atan2(east, north) measures clockwise from North; a station 10 m east and 10 m south gives
    // 135°, and one to the north-west gives -45°, shifted to 315°.
    val orient = far?.let {
        var a = atan2(
            (it.eastingM - ref.eastingM),
            (it.northingM - ref.northingM)
        )
        a = Math.toDegrees(a)
        if (a < 0) a += 360.0
        a
    } ?: 0.0

    return SurveyCaveStatistics(
        developpementM = devM,
        distanceProjeteeM = maxHorizontalDistM,
        profondeurM = maxDepth,
        remonteeM = maxRise,
        orientationGeneraleDeg = orient
    )
}
