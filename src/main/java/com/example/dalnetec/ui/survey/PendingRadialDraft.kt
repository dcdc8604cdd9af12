package com.example.dalnetec.ui.survey

/** A radial draft not yet written to the database; [virtualArrival] is its fixed label, e.g. `D6_R1`. */
data class PendingRadialDraft(
    val localId: String,
    val virtualArrival: String,
    val lengthM: Double,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val note: String?,
)
