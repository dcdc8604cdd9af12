package com.example.dalnetec.data.survey

/**
 * Depth, rise and distances are never negative; orientation lies in [0, 360).
 */
data class SurveyCaveStatistics(
    /** Somme des longueurs des visées reliant deux stations (`toStationId` non nul). */
    val developpementM: Double,
    /** Écart horizontal (Nord/Est) le plus long entre la station de repère et une autre station. */
    val distanceProjeteeM: Double,
    val profondeurM: Double,
    val remonteeM: Double,
    val orientationGeneraleDeg: Double
)
