/*
 * Holds a world centre (east, north), a pixels-per-metre scale and a pixel pan offset.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.geometry.Offset

data class PlanViewport(
    val worldCenterE: Float,
    val worldCenterN: Float,
    val scalePxPerM: Float,
    val panPx: Offset,
)
