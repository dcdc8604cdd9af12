package com.example.dalnetec.data.survey

/**
 * Data needed for a cul-de-sac shot (topofil) to a named point.
 */
data class RadialShotDraft(
    val lengthM: Double,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val note: String?,
    /** Label typed by the user (e.g. Pt1). */
    val virtualArrivalCode: String
)
