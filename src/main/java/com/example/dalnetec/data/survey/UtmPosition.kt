package com.example.dalnetec.data.survey

/** UTM grid coordinates, in metres. */
data class UtmPosition(
    val zone: Int,
    val hemisphereNorth: Boolean,
    val eastingM: Double,
    val northingM: Double,
)
