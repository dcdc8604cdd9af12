package com.example.dalnetec.data

/**
 * Topo shot from [fromStationId] to [toStationId], with optional instrument readings [lgM], [ldM], [htM] and [bsM].
 */
data class SurveyShot(
    val id: String,
    val projectId: String,
    val fromStationId: String,
    val toStationId: String?,
    val lengthM: Double,
    val azimuthDeg: Double,
    val clinoDeg: Double,
    val lgM: Double?,
    val ldM: Double?,
    val htM: Double?,
    val bsM: Double?,
    val note: String?,
    /** Epoch time (ms) when the shot was created. */
    val createdAtEpochMillis: Long,
    /** Virtual arrival code of a radial shot; null otherwise. */
    val radialVirtualArrivalCode: String? = null,
)
