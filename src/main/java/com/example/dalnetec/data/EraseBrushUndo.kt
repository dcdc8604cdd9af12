package com.example.dalnetec.data

/**
 * Action Annuler de la gomme : tracés à restaurer et identifiants des
 * tracés de remplacement.
 */
data class EraseBrushUndo(
    val restoredPolylines: List<TopoPolyline>,
    val replacementPolylineIds: List<String>,
)
