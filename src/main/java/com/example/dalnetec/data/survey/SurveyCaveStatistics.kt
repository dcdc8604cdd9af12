package com.example.dalnetec.data.survey

/**
 * Depth, rise and distances are never negative; orientation lies in [0, 360).
 */
data class SurveyCaveStatistics(
    /** Sum of the lengths of the shots that join two stations (`toStationId` not null). */
    val developpementM: Double,
    /** Longest horizontal (North/East) distance between the reference station and another station. */
    val distanceProjeteeM: Double,
    val profondeurM: Double,
    val remonteeM: Double,
    val orientationGeneraleDeg: Double
)
