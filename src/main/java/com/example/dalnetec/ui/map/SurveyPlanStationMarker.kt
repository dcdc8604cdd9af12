package com.example.dalnetec.ui.map

import org.osmdroid.util.GeoPoint

/** Station marker (survey plan: E → lon, N → lat). */
data class SurveyPlanStationMarker(
    val point: GeoPoint,
    val code: String,
    val isReference: Boolean,
    val subtitle: String,
)
