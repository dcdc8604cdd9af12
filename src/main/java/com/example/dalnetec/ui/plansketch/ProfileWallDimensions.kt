/*
 * Pairs a midpoint (sMid, zMid) with two optional measures, htM and bsM, either of which may be
 * null.
 */
package com.example.dalnetec.ui.plansketch

data class ProfileWallDimensions(
    val sMid: Double,
    val zMid: Double,
    val htM: Double?,
    val bsM: Double?,
)
