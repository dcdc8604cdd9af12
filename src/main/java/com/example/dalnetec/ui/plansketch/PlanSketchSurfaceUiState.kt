/*
 * Holds the plan sketch surface's layer mode, station-number toggle and brush, each with a
 * default.
 */
package com.example.dalnetec.ui.plansketch

data class PlanSketchSurfaceUiState(
    val layerMode: PlanDisplayLayerMode = PlanDisplayLayerMode.BOTH,
    val showStationNumbers: Boolean = false,
    val brush: PlanSketchBrushOptions = defaultBrush,
) {
    companion object {
        val defaultBrush = PlanSketchBrushOptions(0, 0, 4f, false, true)
    }
}
