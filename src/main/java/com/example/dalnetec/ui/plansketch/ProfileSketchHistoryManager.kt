/*
 * Keeps bounded undo and redo stacks of profile sketch edits and exposes whether each stack is
 * non-empty as state flows. The record methods wrap an edit in an action and push it, which clears
 * the redo stack. Undo and redo move one action between the stacks after replaying it against the
 * current repository.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.EraseBrushUndo
import com.example.dalnetec.data.ProfileSketchAnnotation
import com.example.dalnetec.data.TopoRepository
import com.example.dalnetec.data.TopoVertex
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Delta-based undo/redo history for the profile sketch.
 */
class ProfileSketchHistoryManager(private val currentTopo: () -> TopoRepository) {
    // Read at each undo/redo, so a backup import's rebound repository is the one acted on.
    private val topo: TopoRepository get() = currentTopo()
    /**
     * The newest action is at the end of each stack.
     */
    private val undoStack = ArrayDeque<ProfileSketchHistoryAction>()
    private val redoStack = ArrayDeque<ProfileSketchHistoryAction>()

    private val _canUndo = MutableStateFlow(false)
    private val _canRedo = MutableStateFlow(false)
    val canUndo: StateFlow<Boolean> = _canUndo.asStateFlow()
    val canRedo: StateFlow<Boolean> = _canRedo.asStateFlow()

    fun push(entry: ProfileSketchHistoryAction) {
        undoStack.addLast(entry)
        // A new edit discards everything that could have been redone.
        redoStack.clear()
        // Trims from the oldest end, so at most 80 actions stay; the 81st push drops the first
        // one.
        while (undoStack.size > MAX_HISTORY) {
            undoStack.removeFirst()
        }
        syncFlags()
    }

    suspend fun undo() {
        val entry = undoStack.removeLastOrNull() ?: return
        // The action moves to the redo stack only after its undo completes.
        entry.undo(topo)
        redoStack.addLast(entry)
        syncFlags()
    }

    suspend fun redo() {
        val entry = redoStack.removeLastOrNull() ?: return
        entry.redo(topo)
        undoStack.addLast(entry)
        syncFlags()
    }

    fun recordAddStroke(polylineId: String, redo: WallRedoSnapshot) {
        push(ProfileAddWallAction(polylineId, redo))
    }

    fun recordErase(
        undo: EraseBrushUndo,
        brush: List<TopoVertex>,
        radiusM: Double,
        strokeLayerIds: List<String>,
    ) {
        push(ProfileEraseAction(undo, brush, radiusM, strokeLayerIds))
    }

    fun recordDeleteProfileAnnotation(annotation: ProfileSketchAnnotation) {
        push(ProfileDeleteAnnotationAction(annotation))
    }

    fun clear() {
        undoStack.clear()
        redoStack.clear()
        syncFlags()
    }

    /**
     * Runs after every stack change so both flags always match the stacks.
     */
    private fun syncFlags() {
        _canUndo.value = undoStack.isNotEmpty()
        _canRedo.value = redoStack.isNotEmpty()
    }

    private companion object {
        const val MAX_HISTORY = 80
    }
}
