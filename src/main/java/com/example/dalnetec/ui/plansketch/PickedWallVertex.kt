package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoVertex

/** Picked wall polyline vertex (keyed as [com.example.dalnetec.data.TopoRepository.updateWallPolylineVertex]). */
data class PickedWallVertex(
    val polylineId: String,
    val seq: Int,
    val vertex: TopoVertex,
)
