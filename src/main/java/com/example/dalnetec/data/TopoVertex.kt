package com.example.dalnetec.data

/**
 * One polyline vertex, north first then east: plan sketches store (northing m, easting m),
 * profile sketches (Z m, S m), map drafts (north m, east m).
 */
data class TopoVertex(
    val latitude: Double,
    val longitude: Double
)
