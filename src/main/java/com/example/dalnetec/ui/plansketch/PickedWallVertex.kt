package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoVertex

/** 选中的墙折线摺点（与 [com.example.dalnetec.data.TopoRepository.updateWallPolylineVertex] 键对齐）。 */
data class PickedWallVertex(
    val polylineId: String,
    val seq: Int,
    val vertex: TopoVertex,
)
