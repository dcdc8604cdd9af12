/*
 * Removes the parts of a wall polyline that a brush stroke passes over. replacementChains turns a
 * closed polyline into an open chain that repeats its first vertex. It then samples each edge to
 * see whether the brush covers it, splits the chain at covered edges, and drops repeated vertices
 * and pieces with fewer than 2 vertices. Longitude is used as x and latitude as y, in the same
 * units as radiusM.
 */
package com.example.dalnetec.data

import kotlin.math.hypot

/**
 * Wall erasing on the plan: splits the polyline into contiguous pieces, leaving out the edges
 * the brush touches.
 */
object PlanWallErase {

    private fun distancePointToSegment(
        px: Double,
        py: Double,
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
    ): Double {
        val vx = bx - ax
        val vy = by - ay
        val wx = px - ax
        val wy = py - ay
        val c1 = vx * wx + vy * wy
        val c2 = vx * vx + vy * vy
        // Here t = c1/c2 is the projection of p onto the segment. A near-zero c2 means a and b
        // coincide, so the distance to a is returned instead of dividing by zero.
        if (c2 < 1e-12) return hypot(px - ax, py - ay)
        // Clamping keeps q on the segment rather than on its infinite line. Example: a=(0,0),
        // b=(10,0), p=(15,3) gives t=1.5, clamped to 1, so q=(10,0) and the distance is about
        // 5.83.
        val t = (c1 / c2).coerceIn(0.0, 1.0)
        val qx = ax + t * vx
        val qy = ay + t * vy
        return hypot(px - qx, py - qy)
    }

    private fun brushCoversPoint(
        px: Double,
        py: Double,
        brush: List<TopoVertex>,
        radiusM: Double,
    ): Boolean {
        // A one-vertex brush has no segments, so this vertex test alone handles it.
        if (brush.any { hypot(px - it.longitude, py - it.latitude) <= radiusM }) return true
        for (i in 0 until brush.size - 1) {
            val a = brush[i]
            val b = brush[i + 1]
            if (distancePointToSegment(px, py, a.longitude, a.latitude, b.longitude, b.latitude) <=
                radiusM
            ) {
                return true
            }
        }
        return false
    }

    private fun wallSegmentHitByBrush(
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
        brush: List<TopoVertex>,
        radiusM: Double,
    ): Boolean {
        // This checks 25 evenly spaced samples, both endpoints included, one 24th of the edge
        // apart; coverage is tested only at these points.
        val steps = 24
        for (si in 0..steps) {
            val s = si / steps.toDouble()
            val px = ax + (bx - ax) * s
            val py = ay + (by - ay) * s
            if (brushCoversPoint(px, py, brush, radiusM)) return true
        }
        return false
    }

    private fun openVertexChain(poly: TopoPolyline): List<TopoVertex> {
        val v = poly.vertices
        return if (poly.closed && v.size >= 3) {
            // Appending the first vertex turns the closing edge into an ordinary edge that can be
            // erased.
            v + v.first()
        } else {
            v
        }
    }

    /**
     * `null` when there is no brush, the polyline has fewer than 2 vertices or the brush touches no
     * edge. Otherwise the remaining open pieces come back as pairs (vertices, closed = false):
     * an empty list means delete the whole polyline; each piece has at least 2 vertices.
     */
    fun replacementChains(
        poly: TopoPolyline,
        brush: List<TopoVertex>,
        radiusM: Double,
    ): List<Pair<List<TopoVertex>, Boolean>>? {
        if (brush.isEmpty() || poly.vertices.size < 2) return null
        val seq = openVertexChain(poly)
        if (seq.size < 2) return null

        val nSeg = seq.size - 1
        val erased = BooleanArray(nSeg) { i ->
            val a = seq[i]
            val b = seq[i + 1]
            wallSegmentHitByBrush(
                a.longitude,
                a.latitude,
                b.longitude,
                b.latitude,
                brush,
                radiusM,
            )
        }
        // No covered edge means null, so the polyline is left unchanged.
        if (erased.none { it }) return null

        val chains = splitOpenByErasedEdges(seq, erased)
        // For a closed polyline, the pieces before the first and after the last erased edge stay
        // separate even though they meet at the first vertex.
        val repl = chains.mapNotNull { raw ->
            val v = raw.dedupeConsecutive()
            if (v.size >= 2) Pair(v, false) else null
        }
        if (repl.isEmpty()) return emptyList()
        return repl
    }

    private fun List<TopoVertex>.dedupeConsecutive(): List<TopoVertex> {
        if (isEmpty()) return this
        val out = ArrayList<TopoVertex>(size)
        var prev: TopoVertex? = null
        for (v in this) {
            val last = prev
            // Equal coordinates must match exactly; there is no tolerance.
            if (last == null || last.longitude != v.longitude || last.latitude != v.latitude) {
                out.add(v)
            }
            prev = v
        }
        return out
    }

    private fun splitOpenByErasedEdges(
        vertices: List<TopoVertex>,
        edgeErased: BooleanArray,
    ): List<List<TopoVertex>> {
        require(edgeErased.size == vertices.size - 1)
        val out = ArrayList<List<TopoVertex>>()
        // Example: vertices A,B,C,D with edges [false,true,false] give [A,B] and [C,D]. With
        // [true,false,false], the lone [A] is dropped and [B,C,D] is kept.
        var current = mutableListOf(vertices[0])
        for (i in 0 until vertices.lastIndex) {
            if (edgeErased[i]) {
                if (current.size >= 2) out.add(current)
                current = mutableListOf(vertices[i + 1])
            } else {
                current.add(vertices[i + 1])
            }
        }
        if (current.size >= 2) out.add(current)
        return out
    }
}
