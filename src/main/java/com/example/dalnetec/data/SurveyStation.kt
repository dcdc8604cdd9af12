/*
 * Immutable record of one survey station in a project, placed by easting, northing and altitude in
 * metres, with reference and position-lock flags.
 */
package com.example.dalnetec.data

data class SurveyStation(
    val id: String,
    val projectId: String,
    val code: String,
    val eastingM: Double,
    val northingM: Double,
    val altitudeM: Double,
    val isReference: Boolean,
    val positionLocked: Boolean,
    val note: String?,
    val createdAtEpochMillis: Long
)
