/*
 * A sealed contract for reversible sketch edits, each replayed against the repository passed in.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoRepository

sealed interface ProfileSketchHistoryAction {
    suspend fun undo(topo: TopoRepository)
    suspend fun redo(topo: TopoRepository)
}
