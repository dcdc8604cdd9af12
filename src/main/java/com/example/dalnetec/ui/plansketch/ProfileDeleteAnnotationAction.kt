/*
 * Reverses an annotation deletion: undo adds the saved annotation back, and redo deletes it again
 * by its id.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.ProfileSketchAnnotation
import com.example.dalnetec.data.TopoRepository

internal class ProfileDeleteAnnotationAction(
    private val annotation: ProfileSketchAnnotation,
) : ProfileSketchHistoryAction {
    override suspend fun undo(topo: TopoRepository) {
        topo.addProfileSketchAnnotation(annotation)
    }

    override suspend fun redo(topo: TopoRepository) {
        topo.deleteProfileSketchAnnotation(annotation.id)
    }
}
