package com.example.dalnetec.data

/**
 * Undo action of the eraser: the strokes to restore and the ids of the
 * replacement strokes.
 */
data class EraseBrushUndo(
    val restoredPolylines: List<TopoPolyline>,
    val replacementPolylineIds: List<String>,
)
