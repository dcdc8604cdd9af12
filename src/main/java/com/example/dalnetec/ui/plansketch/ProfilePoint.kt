/*
 * An immutable value that pairs two coordinates, sM and zM, with a station code.
 */
package com.example.dalnetec.ui.plansketch

data class ProfilePoint(
    val sM: Double,
    val zM: Double,
    val stationCode: String,
)
