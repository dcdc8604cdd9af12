/*
 * Keeps a bounded undo/redo history of plan sketch edits and applies it to whichever
 * TopoRepository the supplier returns at call time. The record methods wrap an edit in an action
 * and hand it to push, which empties the redo stack and evicts the oldest entries beyond the cap.
 * Undo and redo apply one action, then move it to the other stack. Each change ends with
 * syncFlags, so the canUndo and canRedo flows match the stacks.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.EraseBrushUndo
import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.TopoRepository
import com.example.dalnetec.data.TopoVertex
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Historique undo/redo : pile bornee, connecte a [TopoRepository].
 */
class PlanSketchHistoryManager(
    private val currentTopo: () -> TopoRepository,
) {
    // Read at each undo/redo, so a backup import's rebound repository is the one acted on.
    private val topo: TopoRepository get() = currentTopo()
    private val undoStack = ArrayDeque<PlanSketchHistoryAction>()
    private val redoStack = ArrayDeque<PlanSketchHistoryAction>()
    private val _canUndo = MutableStateFlow(false)
    private val _canRedo = MutableStateFlow(false)

    val canUndo: StateFlow<Boolean> = _canUndo.asStateFlow()
    val canRedo: StateFlow<Boolean> = _canRedo.asStateFlow()

    /**
     * Any new edit discards the redo history; at the cap, pushing an 81st entry removes the oldest
     * one first.
     */
    fun push(entry: PlanSketchHistoryAction) {
        undoStack.addLast(entry)
        redoStack.clear()
        while (undoStack.size > MAX_HISTORY) {
            undoStack.removeFirst()
        }
        syncFlags()
    }

    suspend fun undo() {
        if (undoStack.isEmpty()) return
        val entry = undoStack.removeLast()
        // The entry changes stacks only after its undo completes.
        entry.undo(topo)
        redoStack.addLast(entry)
        syncFlags()
    }

    suspend fun redo() {
        if (redoStack.isEmpty()) return
        val entry = redoStack.removeLast()
        entry.redo(topo)
        // No trim is needed here: after push, entries only move between the two stacks, so
        // together they never exceed MAX_HISTORY.
        undoStack.addLast(entry)
        syncFlags()
    }

    fun recordAddWall(polylineId: String, redo: WallRedoSnapshot) {
        push(AddWallAction(polylineId, redo))
    }

    fun recordErase(
        undo: EraseBrushUndo,
        brush: List<TopoVertex>,
        radiusM: Double,
        strokeLayerIds: List<String>,
    ) {
        push(
            EraseAction(
                undo,
                brush,
                radiusM,
                strokeLayerIds,
            ),
        )
    }

    fun recordDeleteAnnotation(annotation: PlanSketchAnnotation) {
        push(DeleteAnnotationAction(annotation))
    }

    fun recordDeleteArea(polylineId: String, redo: WallRedoSnapshot) {
        push(DeleteAreaAction(polylineId, redo))
    }

    fun recordMoveVertex(
        polylineId: String,
        seq: Int,
        from: TopoVertex,
        to: TopoVertex,
    ) {
        push(
            MoveVertexAction(
                polylineId,
                seq,
                from,
                to,
            ),
        )
    }

    /**
     * Only forgets the history; nothing is applied to the repository.
     */
    fun clear() {
        undoStack.clear()
        redoStack.clear()
        syncFlags()
    }

    /**
     * Called after every stack change, so observers never see a stale flag.
     */
    private fun syncFlags() {
        _canUndo.value = undoStack.isNotEmpty()
        _canRedo.value = redoStack.isNotEmpty()
    }

    companion object {
        private const val MAX_HISTORY = 80
    }
}
