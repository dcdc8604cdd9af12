/*
 * Holds a rectangle as a minimum and maximum along the E and N axes.
 */
package com.example.dalnetec.ui.plansketch

data class PlanBounds(
    val minE: Double,
    val maxE: Double,
    val minN: Double,
    val maxN: Double,
)
