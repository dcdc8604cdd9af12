/*
 * Turns raw wall polylines into continuous walls for SVG export. `prepareWalls` runs the steps in
 * a fixed order: it drops dashed lines, collapses near-duplicate neighbours and discards lines
 * left with fewer than two points. It then moves nearby ends onto shared points and finally chains
 * lines whose ends meet. Longitude and latitude are treated as plain planar coordinates in metres,
 * so every distance is a `hypot` of the two differences.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex
import kotlin.math.hypot

/**
 * Prepares walls for the SVG export: drops dashed polylines,
 * removes consecutive duplicate points, pulls nearby polyline ends
 * together and joins polylines at shared ends
 * into continuous walls.
 */
internal object SurveySvgWallPrepare {

    /** Neighbouring points no farther apart than this collapse into one. */
    private const val DEDUPE_MIN_DIST_M = 0.001

    /**
     * `snapM` is used by both the snapping and the merging steps. Snapping runs first, so lines
     * that merge already share the same end positions.
     */
    fun prepareWalls(polylines: List<TopoPolyline>, snapM: Double = 0.5): List<TopoPolyline> {
        if (polylines.isEmpty()) return emptyList()
        val walls = polylines
            .filterNot { it.strokeDashed }
            .map { dedupeConsecutiveVertices(it) }
            .filter { it.vertices.size >= 2 }
        if (walls.isEmpty()) return emptyList()
        val snapped = snapPolylineEndpoints(walls, snapM)
        return mergeChainedWalls(snapped, snapM)
    }

    /** Removes consecutive points no farther apart than [DEDUPE_MIN_DIST_M]. */
    internal fun dedupeConsecutiveVertices(poly: TopoPolyline): TopoPolyline {
        if (poly.vertices.size < 2) return poly
        // Each point is compared with the last kept point, not with the previous input point. For
        // example, points at x = 0, 0.0006 and 0.0012 keep 0 and 0.0012, because 0.0006 is within
        // 0.001 of 0.
        val out = mutableListOf(poly.vertices.first())
        for (i in 1 until poly.vertices.size) {
            val v = poly.vertices[i]
            val last = out.last()
            val d = hypot(
                (v.longitude - last.longitude),
                (v.latitude - last.latitude),
            )
            if (d > DEDUPE_MIN_DIST_M) out.add(v)
        }
        // If every point collapses into the first one, the original polyline is returned unchanged
        // rather than a single-point line.
        return if (out.size >= 2) poly.copy(vertices = out) else poly
    }

    /**
     * Union-find over all ``TopoPolyline`` endpoints within ``snapM`` of each other;
     * the ends of one cluster move to its centroid.
     */
    internal fun snapPolylineEndpoints(
        polylines: List<TopoPolyline>,
        snapM: Double,
    ): List<TopoPolyline> {
        if (polylines.isEmpty() || snapM <= 0.0) return polylines
        data class EndpointRef(val polyIndex: Int, val vertIndex: Int)
        val endpoints = mutableListOf<EndpointRef>()
        val endpointCoords = mutableListOf<Pair<Double, Double>>()  // lon, lat
        for ((pi, p) in polylines.withIndex()) {
            /**
             * A single-vertex polyline adds only one endpoint, because `lastI` is 0 and the second
             * branch is skipped.
             */
            if (p.vertices.isEmpty()) continue
            endpoints.add(EndpointRef(pi, 0))
            endpointCoords.add(p.vertices[0].let { it.longitude to it.latitude })
            val lastI = p.vertices.lastIndex
            if (lastI > 0) {
                val v = p.vertices[lastI]
                endpoints.add(EndpointRef(pi, lastI))
                endpointCoords.add(v.longitude to v.latitude)
            }
        }
        if (endpoints.size < 2) return polylines
        // Union-find
        val parent = IntArray(endpoints.size) { it }
        fun find(i: Int): Int {
            var r = i
            while (parent[r] != r) r = parent[r]
            // path compression
            var c = i
            while (parent[c] != c) {
                val next = parent[c]
                parent[c] = r
                c = next
            }
            return r
        }
        fun union(i: Int, j: Int) {
            val ri = find(i); val rj = find(j)
            // The root of `j` is attached under the root of `i`.
            if (ri != rj) parent[rj] = ri
        }
        // The pairwise check is O(n²) in the number of endpoints. Clustering is transitive, so
        // ends more than `snapM` apart can still join. With `snapM` 0.5, ends at 0, 0.4 and 0.8
        // form one cluster.
        for (i in endpoints.indices) {
            for (j in i + 1 until endpoints.size) {
                val (lonA, latA) = endpointCoords[i]
                val (lonB, latB) = endpointCoords[j]
                val d = hypot(lonA - lonB, latA - latB)
                if (d <= snapM) union(i, j)
            }
        }
        // The centroid of each cluster.
        val clusterSum = mutableMapOf<Int, DoubleArray>()  // [sumLon, sumLat]
        val clusterCount = mutableMapOf<Int, Int>()
        for (i in endpoints.indices) {
            val root = find(i)
            val (lon, lat) = endpointCoords[i]
            val arr = clusterSum.getOrPut(root) { doubleArrayOf(0.0, 0.0) }
            arr[0] += lon
            arr[1] += lat
            clusterCount[root] = clusterCount.getOrDefault(root, 0) + 1
        }
        val clusterTarget = mutableMapOf<Int, Pair<Double, Double>>()
        for (i in endpoints.indices) {
            val root = find(i)
            val sum = clusterSum.getValue(root)
            val n = clusterCount.getValue(root)
            // The key is the endpoint index, not the cluster root. For example, two ends at (0,0)
            // and (0.4,0) both get the target (0.2,0).
            clusterTarget[i] = (sum[0] / n) to (sum[1] / n)
        }
        // Applies the target to each polyline vertex that is an endpoint.
        return polylines.mapIndexed { pi, p ->
            val newVertices = p.vertices.mapIndexed { vi, v ->
                val ref = endpoints.indexOfFirst { it.polyIndex == pi && it.vertIndex == vi }
                if (ref < 0) v
                else {
                    val (lon, lat) = clusterTarget.getValue(ref)
                    // The constructor gets latitude first, then longitude.
                    TopoVertex(lat, lon)
                }
            }
            p.copy(vertices = newVertices)
        }
    }

    /**
     * Joins polylines of one layer with the same name into one chain
     * when an end of one ≈ an end of the other (distance ≤ ``snapM``). Repeats
     * while such pairs are found.
     */
    internal fun mergeChainedWalls(
        polylines: List<TopoPolyline>,
        snapM: Double,
    ): List<TopoPolyline> {
        if (polylines.size < 2 || snapM <= 0.0) return polylines
        // The vertex lists are copied so that the caller's polylines are not shared with the
        // working list.
        var current = polylines.map { it.copy(vertices = it.vertices.toList()) }.toMutableList()
        var progress = true
        while (progress) {
            progress = false
            outer@ for (i in current.indices) {
                val a = current[i]
                if (a.vertices.size < 2) continue
                for (j in current.indices) {
                    if (i == j) continue
                    val b = current[j]
                    if (b.vertices.size < 2) continue
                    // Only lines from the same layer and with the same name are joined.
                    if (a.layerId != b.layerId || a.name != b.name) continue
                    // Joined when the polyline ends coincide within snapM.
                    val aFirst = a.vertices.first()
                    val aLast = a.vertices.last()
                    val bFirst = b.vertices.first()
                    val bLast = b.vertices.last()
                    // The first matching case wins, and the shared end vertex of `b` is dropped.
                    // For a = [P,Q] and b = [Q,R], the first case gives [P,Q,R]. For a = [Q,S] and
                    // b = [Q,R], the last case gives [R,Q,S].
                    val merged: List<TopoVertex>? = when {
                        endpointsNear(aLast, bFirst, snapM) ->
                            a.vertices + b.vertices.drop(1)
                        endpointsNear(aLast, bLast, snapM) ->
                            a.vertices + b.vertices.dropLast(1).reversed()
                        endpointsNear(aFirst, bLast, snapM) ->
                            b.vertices + a.vertices.drop(1)
                        endpointsNear(aFirst, bFirst, snapM) ->
                            b.vertices.drop(1).reversed() + a.vertices
                        else -> null
                    }
                    if (merged == null) continue
                    // The merged line keeps every property of `a` except its vertices.
                    val newPolyline = a.copy(vertices = merged)
                    current[i] = newPolyline
                    // Removing `j` shifts the indices, so the scan restarts from the beginning.
                    // The loop ends because each merge removes one line. A line whose own two ends
                    // meet is never joined to itself, because `i == j` is skipped.
                    current.removeAt(j)
                    progress = true
                    break@outer
                }
            }
        }
        return current
    }

    private fun endpointsNear(a: TopoVertex, b: TopoVertex, snapM: Double): Boolean {
        val d = hypot(
            (a.longitude - b.longitude),
            (a.latitude - b.latitude),
        )
        // The check is inclusive, so ends exactly `snapM` apart count as near.
        return d <= snapM
    }
}
