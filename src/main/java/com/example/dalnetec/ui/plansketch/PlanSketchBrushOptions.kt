/*
 * Immutable brush settings: colour and fill indices, stroke width in dp, and two stroke flags.
 */
package com.example.dalnetec.ui.plansketch

data class PlanSketchBrushOptions(
    val colorIndex: Int,
    val fillIndex: Int,
    val strokeWidthDp: Float,
    val strokeClosed: Boolean,
    val strokeContinuity: Boolean,
)
