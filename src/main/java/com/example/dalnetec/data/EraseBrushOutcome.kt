package com.example.dalnetec.data

/**
 * Result of one eraser stroke: the number of source strokes changed and
 * the undo action, if any.
 */
data class EraseBrushOutcome(
    val modifiedSourceCount: Int,
    val undo: EraseBrushUndo?,
)
