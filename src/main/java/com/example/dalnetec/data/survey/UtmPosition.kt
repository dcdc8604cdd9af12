package com.example.dalnetec.data.survey

/** Coordonnées planes UTM, en mètres. */
data class UtmPosition(
    val zone: Int,
    val hemisphereNorth: Boolean,
    val eastingM: Double,
    val northingM: Double,
)
