package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/** View state and zoom callbacks of the plan work tab. */
class PlanSketchPlanWorkTabHost {
    /**
     * Null until the tab sets them, so callers must check before zooming.
     */
    var zoomIn: (() -> Unit)? = null
    var zoomOut: (() -> Unit)? = null
    var worldCenterE: Float = 0f
    var worldCenterN: Float = 0f
    var canvasSize: Size = Size.Zero
    /**
     * Default zoom is 18 pixels per metre.
     */
    var scalePxPerM: Float = 18f
    var panPx: Offset = Offset.Zero
}
