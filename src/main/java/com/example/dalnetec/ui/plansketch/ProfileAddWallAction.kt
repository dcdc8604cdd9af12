/*
 * Undoes a drawn wall or area stroke by deleting its polyline, and redoes it by adding a new one
 * from the saved snapshot. Redo stores the new id, so the next undo deletes the polyline that redo
 * created.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoRepository

internal class ProfileAddWallAction(
    private var polylineId: String,
    private val redo: WallRedoSnapshot,
) : ProfileSketchHistoryAction {
    override suspend fun undo(topo: TopoRepository) {
        topo.deletePolylineSync(polylineId)
    }

    override suspend fun redo(topo: TopoRepository) {
        val newId = if (redo.isFilledArea && redo.fillColorArgb != null) {
            topo.addProfileAreaPolyline(
                redo.layerId,
                redo.vertices,
                redo.strokeWidthPx,
                redo.fillColorArgb,
            )
        } else {
            topo.addProfileWallPolyline(
                redo.layerId,
                redo.vertices,
                redo.strokeWidthPx,
                redo.closed,
                redo.strokeDashed,
            )
        } ?: return
        polylineId = newId
    }
}
