package com.example.dalnetec.data

/**
 * Résultat d'un coup de gomme : nombre de tracés sources modifiés et
 * action Annuler éventuelle.
 */
data class EraseBrushOutcome(
    val modifiedSourceCount: Int,
    val undo: EraseBrushUndo?,
)
