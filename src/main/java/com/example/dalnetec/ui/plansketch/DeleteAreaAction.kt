package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoRepository

/**
 * Deletes a filled plan area: undo rebuilds it from the wall snapshot, redo deletes it again.
 */
internal class DeleteAreaAction(
    private var polylineId: String,
    private val redo: WallRedoSnapshot,
) : PlanSketchHistoryAction {
    override suspend fun undo(topo: TopoRepository) {
        // With no fill colour, or a null rebuild result, undo does nothing and the old id is kept.
        val fill = redo.fillColorArgb ?: return
        val restored =
            topo.addPlanAreaPolyline(
                layerId = redo.layerId,
                vertices = redo.vertices,
                strokeWidthPx = redo.strokeWidthPx,
                fillColorArgb = fill,
            )
                ?: return
        // Redo deletes whichever id the last rebuild produced.
        polylineId = restored
    }

    override suspend fun redo(topo: TopoRepository) {
        topo.deletePolylineSync(polylineId)
    }
}
