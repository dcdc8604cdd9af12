package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.TopoRepository

/**
 * Deletes a text or dimension annotation: undo re-inserts the whole object, redo deletes it again.
 */
internal class DeleteAnnotationAction(
    private val annotation: PlanSketchAnnotation,
) : PlanSketchHistoryAction {
    override suspend fun undo(topo: TopoRepository) {
        // The whole stored annotation is re-inserted, so redo can delete it again by the same id.
        topo.addPlanSketchAnnotation(annotation)
    }

    override suspend fun redo(topo: TopoRepository) {
        topo.deletePlanSketchAnnotation(annotation.id)
    }
}
