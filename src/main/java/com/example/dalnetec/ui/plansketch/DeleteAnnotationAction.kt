package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.TopoRepository

/**
 * 删除文字/符号标注：undo 重新插入完整对象，redo 再次删除。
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
