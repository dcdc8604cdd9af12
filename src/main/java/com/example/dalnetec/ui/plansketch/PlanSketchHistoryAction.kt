package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoRepository

/** Entry type of the undo/redo history stacks. */
sealed interface PlanSketchHistoryAction {
  /**
   * Runs against the repository, so it may suspend on storage.
   */
  suspend fun undo(topo: TopoRepository)
  suspend fun redo(topo: TopoRepository)
}
