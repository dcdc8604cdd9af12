/*
 * Undo deletes the polyline by its stored id, and redo rebuilds it from the snapshot. Each
 * successful redo replaces that id, so the next undo deletes the rebuilt polyline. Calls are meant
 * to alternate, starting with undo.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoRepository

/** Adds a wall, feature or plan area: undo deletes it, redo rebuilds it and updates [polylineId]. */
internal class AddWallAction(
    private var polylineId: String,
    private val redo: WallRedoSnapshot,
) : PlanSketchHistoryAction {
    override suspend fun undo(topo: TopoRepository) {
        topo.deletePolylineSync(polylineId)
    }

    override suspend fun redo(topo: TopoRepository) {
        // A snapshot marked as a filled area but holding no fill colour is rebuilt as a wall
        // polyline, not as an area.
        val newId =
            if (redo.isFilledArea && redo.fillColorArgb != null) {
                topo.addPlanAreaPolyline(
                    layerId = redo.layerId,
                    vertices = redo.vertices,
                    strokeWidthPx = redo.strokeWidthPx,
                    fillColorArgb = redo.fillColorArgb,
                )
            } else {
                topo.addWallPolyline(
                    layerId = redo.layerId,
                    vertices = redo.vertices,
                    strokeWidthPx = redo.strokeWidthPx,
                    closed = redo.closed,
                    strokeDashed = redo.strokeDashed,
                )
            }
        // A null id from the repository leaves the previous id in place.
        if (newId != null) polylineId = newId
    }
}
