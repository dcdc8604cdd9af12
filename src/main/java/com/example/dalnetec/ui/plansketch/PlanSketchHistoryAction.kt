package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoRepository

/** 撤销/重做历史栈项类型 */
sealed interface PlanSketchHistoryAction {
  /**
   * Runs against the repository, so it may suspend on storage.
   */
  suspend fun undo(topo: TopoRepository)
  suspend fun redo(topo: TopoRepository)
}
