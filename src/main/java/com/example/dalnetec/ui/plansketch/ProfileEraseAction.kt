/*
 * Reverses a brush erase on profile wall strokes: undo restores the saved erase state, and redo
 * repeats the erase with the same brush path, radius and layers.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.EraseBrushUndo
import com.example.dalnetec.data.TopoRepository
import com.example.dalnetec.data.TopoVertex

internal class ProfileEraseAction(
    private var undo: EraseBrushUndo,
    private val brush: List<TopoVertex>,
    private val radiusM: Double,
    private val strokeLayerIds: List<String>,
) : ProfileSketchHistoryAction {
    override suspend fun undo(topo: TopoRepository) {
        topo.restoreEraseBrushUndo(undo)
    }

    override suspend fun redo(topo: TopoRepository) {
        // The fresh undo state replaces the old one, so the next undo matches this erase; a null
        // keeps the old one.
        topo.eraseProfileWallBrush(strokeLayerIds, brush, radiusM).undo?.let { undo = it }
    }
}
