package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.EraseBrushUndo
import com.example.dalnetec.data.TopoRepository
import com.example.dalnetec.data.TopoVertex

/**
 * Plan wall eraser: undo restores through [EraseBrushUndo], redo erases again with the same brush.
 */
internal class EraseAction(
    private var undo: EraseBrushUndo,
    private val brush: List<TopoVertex>,
    private val radiusM: Double,
    private val strokeLayerIds: List<String>,
) : PlanSketchHistoryAction {
    override suspend fun undo(topo: TopoRepository) {
        topo.restoreEraseBrushUndo(undo)
    }

    /**
     * Redo runs the erase again with the same brush, radius and layer ids and keeps its fresh undo
     * snapshot, so the next undo restores what this redo cut.
     */
    override suspend fun redo(topo: TopoRepository) {
        topo.erasePlanWallBrush(strokeLayerIds, brush, radiusM).undo?.let { undo = it }
    }
}
