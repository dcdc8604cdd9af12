/*
 * Immutable named point of a project, placed by latitude and longitude; its layer, altitude and
 * note may each be null.
 */
package com.example.dalnetec.data

data class TopoPoint(
    val id: String,
    val projectId: String,
    val layerId: String?,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double?,
    val note: String?,
    val createdAtEpochMillis: Long
)
