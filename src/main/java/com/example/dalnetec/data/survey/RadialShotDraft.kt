package com.example.dalnetec.data.survey

/**
 * Données nécessaires à une visée cul-de-sac (topofil) vers un point nommé.
 */
data class RadialShotDraft(
    val lengthM: Double,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val note: String?,
    /** Libellé saisi par l'utilisateur (ex. Pt1). */
    val virtualArrivalCode: String
)
