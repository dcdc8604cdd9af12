/*
 * Finishes in-progress plan sketch work when the tab leaves composition. The draft stroke goes to
 * flushPendingPlanSketchStroke with the tool, brush, layer and snap settings captured at
 * construction, then the draft is emptied and the stored eraser flush runs.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex

/** On dispose: commits the pending stroke, clears the draft and runs the pending eraser commit. */
class PlanWorkTabDisposeEffect(
    private val projectId: String?,
    private val draftStroke: SnapshotStateList<TopoVertex>,
    private val tool: PlanSketchTool,
    private val brush: PlanSketchBrushOptions,
    private val strokeLayerIds: List<String>,
    private val layers: List<TopoLayer>,
    private val strokeWidthPx: Float,
    private val continuitySnapM: Double,
    private val vm: PlanSketchViewModel,
    private val flushEraserRef: State<() -> Unit>,
    private val displayWallsState: State<List<TopoPolyline>>,
    private val paintedWalls: SnapshotStateList<TopoPolyline>,
) : DisposableEffectResult {
    override fun dispose() {
        flushPendingPlanSketchStroke(
            projectId = projectId,
            draftStroke = draftStroke.toList(),
            tool = tool,
            brush = brush,
            wallPolylines = displayWallsState.value,
            strokeLayerIds = strokeLayerIds,
            layers = layers,
            strokeWidthPx = strokeWidthPx,
            continuitySnapM = continuitySnapM,
            onStrokePainted = { polyline -> paintedWalls.add(polyline) },
            vm = vm,
        )
        draftStroke.clear()
        // Reads the State when dispose runs, so the eraser callback invoked is the latest one
        // stored, not the one current when this object was built.
        flushEraserRef.value.invoke()
    }
}
