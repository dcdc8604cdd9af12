package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoVertex

/** 重做栈快照：一条多段线的图层、顶点与样式。 */
data class WallRedoSnapshot(
    val layerId: String,
    val vertices: List<TopoVertex>,
    val strokeWidthPx: Float,
    val closed: Boolean,
    val isFilledArea: Boolean = false,
    val fillColorArgb: Int? = null,
    val strokeDashed: Boolean = false,
)
