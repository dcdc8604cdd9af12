package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoVertex

/** Wall snap target: an edge or a vertex of a polyline. */
internal sealed class WallSnapTarget {
    /**
     * Both variants expose this, so callers can snap without checking which kind matched.
     */
    abstract val position: TopoVertex

    data class Edge(
        val polylineId: String,
        override val position: TopoVertex,
    ) : WallSnapTarget()

    data class Vertex(
        val polylineId: String,
        val seq: Int,
        override val position: TopoVertex,
    ) : WallSnapTarget()
}
