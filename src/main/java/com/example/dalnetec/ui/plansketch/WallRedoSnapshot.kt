package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoVertex

/** Redo snapshot: the layer, vertices and style of one polyline. */
data class WallRedoSnapshot(
    val layerId: String,
    val vertices: List<TopoVertex>,
    val strokeWidthPx: Float,
    val closed: Boolean,
    val isFilledArea: Boolean = false,
    val fillColorArgb: Int? = null,
    val strokeDashed: Boolean = false,
)
