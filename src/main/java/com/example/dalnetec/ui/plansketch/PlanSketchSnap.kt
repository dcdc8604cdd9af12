/*
 * Snaps points given in plan metres (east, north) to survey stations or to wall polylines, and
 * picks wall vertices for selection. Every vertex here stores north in latitude and east in
 * longitude, so each TopoVertex is built as (north, east). findWallSnapTarget is the shared core:
 * it looks for a wall vertex within its radius first and tries edges only when no vertex is that
 * close. resolveMovedVertexPosition uses a wall target when one is given and otherwise falls back
 * to station snapping. applyStrokeContinuity runs the wall search on the two ends of a stroke
 * only, and nearestWallVertex breaks distance ties against "paint-plan-" ids.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex

/** Largest gap at which two ends are treated as the same stroke joint. */
internal const val DEFAULT_STROKE_CONTINUITY_SNAP_M = 0.5

internal fun snapWorldToStations(
    eastM: Double,
    northM: Double,
    stations: List<SurveyStation>,
    enabled: Boolean,
    thresholdM: Double,
): TopoVertex {
    // Snapping off, no stations or a non-positive threshold returns the point unchanged.
    if (!enabled || stations.isEmpty() || thresholdM <= 0.0) {
        return TopoVertex(northM, eastM)
    }
    var best: SurveyStation? = null
    // Starting at the threshold means only stations within it can win; with <= a later station at
    // an equal distance replaces an earlier one.
    var bestD = thresholdM
    for (s in stations) {
        val d = kotlin.math.hypot(eastM - s.eastingM, northM - s.northingM)
        if (d <= bestD) {
            best = s
            bestD = d
        }
    }
    return if (best != null) {
        // The result takes the station's exact coordinates, not the input ones.
        TopoVertex(best.northingM, best.eastingM)
    } else {
        TopoVertex(northM, eastM)
    }
}

internal fun findWallSnapTarget(
    walls: List<TopoPolyline>,
    movingPolylineId: String,
    movingSeq: Int,
    eastM: Double,
    northM: Double,
    vertexSnapM: Double,
    edgeSnapM: Double,
): WallSnapTarget? {
    if (vertexSnapM <= 0.0 && edgeSnapM <= 0.0) return null
    var bestVertex: WallSnapTarget.Vertex? = null
    var bestVertexD = vertexSnapM
    for (poly in walls) {
        poly.vertices.forEachIndexed { seq, v ->
            if (poly.id == movingPolylineId && seq == movingSeq) return@forEachIndexed
            val d = kotlin.math.hypot(eastM - v.longitude, northM - v.latitude)
            if (d <= bestVertexD) {
                bestVertex = WallSnapTarget.Vertex(poly.id, seq, v)
                bestVertexD = d
            }
        }
    }
    // Any vertex inside vertexSnapM wins outright, even if an edge is nearer.
    if (bestVertex != null) return bestVertex

    var bestEdge: WallSnapTarget.Edge? = null
    var bestEdgeD = edgeSnapM
    for (poly in walls) {
        val verts = poly.vertices
        if (verts.size < 2) continue
        val segCount =
            if (poly.closed && verts.size >= 3) verts.size else verts.lastIndex
        for (i in 0 until segCount) {
            val a = verts[i]
            // The modulo only wraps on the closing segment of a closed ring.
            val b = verts[(i + 1) % verts.size]
            val (sx, sy) = nearestPointOnSegment(
                a.longitude,
                a.latitude,
                b.longitude,
                b.latitude,
                eastM,
                northM,
            )
            val d = kotlin.math.hypot(eastM - sx, northM - sy)
            if (d <= bestEdgeD) {
                // The target position is the projected foot on the edge, put back into (north,
                // east) order.
                bestEdge = WallSnapTarget.Edge(poly.id, TopoVertex(sy, sx))
                bestEdgeD = d
            }
        }
    }
    return bestEdge
}

internal fun applyStrokeContinuity(
    points: List<TopoVertex>,
    walls: List<TopoPolyline>,
    snapM: Double,
): List<TopoVertex> {
    if (points.size < 2 || snapM <= 0.0 || walls.isEmpty()) return points
    // Edges use a smaller radius than vertices: snapM 0.5 gives 0.425.
    val edgeSnapM = snapM * 0.85
    // Interior points are kept as drawn; in a two-point stroke both points count as ends.
    return points.mapIndexed { index, pt ->
        when (index) {
            0 -> snapEndpoint(walls, snapM, edgeSnapM, pt)
            points.lastIndex -> snapEndpoint(walls, snapM, edgeSnapM, pt)
            else -> pt
        }
    }
}

private fun snapEndpoint(
    walls: List<TopoPolyline>,
    vertexSnapM: Double,
    edgeSnapM: Double,
    pt: TopoVertex,
): TopoVertex {
    // With no target in range, the end point is returned unchanged.
    val target =
        findWallSnapTarget(
            walls = walls,
            movingPolylineId = "",
            movingSeq = -1,
            eastM = pt.longitude,
            northM = pt.latitude,
            vertexSnapM = vertexSnapM,
            edgeSnapM = edgeSnapM,
        ) ?: return pt
    return target.position
}

internal fun resolveMovedVertexPosition(
    eastM: Double,
    northM: Double,
    wallSnap: WallSnapTarget?,
    stations: List<SurveyStation>,
    snapStationsEnabled: Boolean,
    stationSnapM: Double,
): TopoVertex {
    // A wall snap always overrides station snapping.
    if (wallSnap != null) return wallSnap.position
    return snapWorldToStations(eastM, northM, stations, snapStationsEnabled, stationSnapM)
}

private fun nearestPointOnSegment(
    ax: Double,
    ay: Double,
    bx: Double,
    by: Double,
    px: Double,
    py: Double,
): Pair<Double, Double> {
    val abx = bx - ax
    val aby = by - ay
    val abLenSq = abx * abx + aby * aby
    // Coincident ends would divide by almost zero, so the segment is treated as the point a.
    if (abLenSq < 1e-18) return ax to ay
    // t is the projection parameter clamped to the segment: a=(0,0), b=(2,0), p=(3,1) gives t=1.5,
    // clamped to 1, so the result is (2,0).
    val t = (((px - ax) * abx + (py - ay) * aby) / abLenSq).coerceIn(0.0, 1.0)
    return (ax + t * abx) to (ay + t * aby)
}

/** On a tie, prefers a wall that is not a painted stroke ("paint-plan-"). */
private fun preferWallPickId(candidateId: String, currentBestId: String?): Boolean {
    // The first candidate found is always accepted.
    if (currentBestId == null) return true
    val candidateIsPaint = candidateId.startsWith("paint-plan-")
    // This is true only when the current best is a painted stroke and the candidate is not.
    return currentBestId.startsWith("paint-plan-") && !candidateIsPaint
}

internal fun nearestWallVertex(
    walls: List<TopoPolyline>,
    eastM: Double,
    northM: Double,
    maxDistanceM: Double,
): PickedWallVertex? {
    var best: PickedWallVertex? = null
    var bestD = maxDistanceM
    for (poly in walls) {
        poly.vertices.forEachIndexed { seq, v ->
            val d = kotlin.math.hypot(eastM - v.longitude, northM - v.latitude)
            // Uses a strict < with an explicit tie rule, so a vertex exactly at maxDistanceM is
            // still taken when nothing has been found yet.
            if (d < bestD || d == bestD && preferWallPickId(poly.id, best?.polylineId)) {
                best = PickedWallVertex(poly.id, seq, v)
                bestD = d
            }
        }
    }
    return best
}
