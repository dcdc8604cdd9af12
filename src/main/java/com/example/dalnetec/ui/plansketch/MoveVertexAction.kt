/*
 * Moves one vertex, found by polyline id and sequence number, between two stored positions.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoRepository
import com.example.dalnetec.data.TopoVertex

/** Dragging a plan vertex: undo writes back [from], redo writes back [to]. */
internal class MoveVertexAction(
    private val polylineId: String,
    private val seq: Int,
    private val from: TopoVertex,
    private val to: TopoVertex,
) : PlanSketchHistoryAction {
    override suspend fun undo(topo: TopoRepository) {
        // Only latitude and longitude are written back. Any other fields of `from` and `to` are
        // not applied.
        topo.updateWallPolylineVertex(polylineId, seq, from.latitude, from.longitude)
    }

    override suspend fun redo(topo: TopoRepository) {
        topo.updateWallPolylineVertex(polylineId, seq, to.latitude, to.longitude)
    }
}
