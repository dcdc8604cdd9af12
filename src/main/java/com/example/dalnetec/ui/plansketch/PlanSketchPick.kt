/*
 * Hit-tests plan sketch items against screen positions, both for picking one item to delete and
 * for finding what an eraser stroke touches. World east/north values are projected to pixels with
 * worldToScreenX/Y, using the caller's centre, scale and pan, and all distances are then compared
 * in pixels. Text annotations are measured from their anchor and from a point offset by (6, -6)
 * px. Dimensions are measured from both endpoints, the line between them and that same offset
 * point. Area polylines are matched by containment first and by the nearest edge second.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex

import kotlin.math.abs
import kotlin.math.hypot

/**
 * Pick radius in pixels for taps and area edges. It is also the minimum eraser hit radius, so a
 * small eraser still erases at this distance.
 */
internal const val PlanSketchPickPx = 38f

/**
 * Annotations are tried first, so one within range is returned even when an area edge lies closer
 * to the tap. Returns null when nothing qualifies.
 */
internal fun pickPlanDeletableAtScreen(
    annotations: List<PlanSketchAnnotation>,
    areaPolylines: List<TopoPolyline>,
    tap: Offset,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): PlanSketchDeleteTarget? {
    pickPlanAnnotationAtScreen(annotations, tap, size, worldCenterE, worldCenterN, scalePxPerM, panPx)?.let {
        return PlanSketchDeleteTarget.Annotation(it)
    }
    pickPlanAreaPolylineAtScreen(areaPolylines, tap, size, worldCenterE, worldCenterN, scalePxPerM, panPx)?.let {
        return PlanSketchDeleteTarget.Area(it)
    }
    return null
}

/** Annotations touched by the eraser path on screen, with a minimum radius of [PlanSketchPickPx]. */
internal fun planAnnotationsHitByEraserBrushScreen(
    annotations: List<PlanSketchAnnotation>,
    brush: List<TopoVertex>,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
    eraserRadiusPx: Float,
): List<PlanSketchAnnotation> {
    // An empty brush, no annotations or a canvas narrower than one pixel all give an empty result
    // before any projection.
    if (brush.isEmpty() || annotations.isEmpty() || size.width < 1f) return emptyList()
    // For example, an eraser radius of 20 gives th = 38, and a radius of 50 gives th = 50.
    val th = maxOf(PlanSketchPickPx, eraserRadiusPx)
    // Brush vertices keep east in longitude and north in latitude. They are projected once here so
    // every annotation reuses the same pixel path.
    val brushPx = brush.map { v ->
        Offset(
            worldToScreenX(v.longitude.toFloat(), size, worldCenterE, scalePxPerM, panPx),
            worldToScreenY(v.latitude.toFloat(), size, worldCenterN, scalePxPerM, panPx),
        )
    }
    return annotations.filter { ann ->
        planAnnotationHitByEraserScreen(ann, brushPx, th, size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    }
}

private fun planAnnotationHitByEraserScreen(
    ann: PlanSketchAnnotation,
    brushPx: List<Offset>,
    th: Float,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): Boolean {
    // The point pass covers a single-point brush, which has no segments for the loop below.
    for (bp in brushPx) {
        if (distancePxToPlanAnnotation(ann, bp, size, worldCenterE, worldCenterN, scalePxPerM, panPx) <= th) {
            return true
        }
    }
    // The segment pass catches strokes whose sampled points jump past an annotation without any
    // one of them landing within th.
    for (i in 0 until brushPx.lastIndex) {
        if (eraserBrushSegmentHitsAnnotation(ann, brushPx[i], brushPx[i + 1], th, size, worldCenterE, worldCenterN, scalePxPerM, panPx)) {
            return true
        }
    }
    return false
}

/** Checks whether the eraser segment passes near the anchor, the text or the dimension line. */
private fun eraserBrushSegmentHitsAnnotation(
    ann: PlanSketchAnnotation,
    a: Offset,
    b: Offset,
    th: Float,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): Boolean {
    val sx = worldToScreenX(ann.eastM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
    val sy = worldToScreenY(ann.northM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
    return when (ann.kind) {
        PlanSketchAnnotationKind.TEXT ->
            distPointToSegmentPx(sx + 6f, sy - 6f, a.x, a.y, b.x, b.y) <= th ||
                distPointToSegmentPx(sx, sy, a.x, a.y, b.x, b.y) <= th
        PlanSketchAnnotationKind.DIMENSION -> {
            // A dimension without a second point cannot be hit here. The point pass also gives it
            // Float.MAX_VALUE, so the eraser never removes it.
            val be2 = ann.east2M ?: return false
            val bn2 = ann.north2M ?: return false
            val sx2 = worldToScreenX(be2.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val sy2 = worldToScreenY(bn2.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            // The crossing test catches a stroke cutting through the dimension line even when no
            // endpoint of either segment lies within th of the other.
            segmentNearSegmentPx(a, b, Offset(sx, sy), Offset(sx2, sy2), th) ||
                distPointToSegmentPx(sx, sy, a.x, a.y, b.x, b.y) <= th ||
                distPointToSegmentPx(sx2, sy2, a.x, a.y, b.x, b.y) <= th ||
                distPointToSegmentPx(sx + 6f, sy - 6f, a.x, a.y, b.x, b.y) <= th
        }
    }
}

/**
 * True when the segments cross, else checks each endpoint of one segment against the other
 * segment, within th pixels.
 */
private fun segmentNearSegmentPx(a1: Offset, a2: Offset, b1: Offset, b2: Offset, th: Float): Boolean =
    segmentsCrossPx(a1, a2, b1, b2) ||
        distPointToSegmentPx(a1.x, a1.y, b1.x, b1.y, b2.x, b2.y) <= th ||
        distPointToSegmentPx(a2.x, a2.y, b1.x, b1.y, b2.x, b2.y) <= th ||
        distPointToSegmentPx(b1.x, b1.y, a1.x, a1.y, a2.x, a2.y) <= th ||
        distPointToSegmentPx(b2.x, b2.y, a1.x, a1.y, a2.x, a2.y) <= th

/** Each segment's ends lie strictly on opposite sides of the other segment's line. */
private fun segmentsCrossPx(a1: Offset, a2: Offset, b1: Offset, b2: Offset): Boolean {
    // side is the 2D cross product, and its sign says which side of p→q the point r lies on. For
    // a1=(0,0), a2=(10,0), b1=(5,-5), b2=(5,5), the products are -50·50 and 50·-50, both negative,
    // so the segments cross. Touching or collinear cases give zero and do not count here.
    fun side(p: Offset, q: Offset, r: Offset) = (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x)
    return side(a1, a2, b1) * side(a1, a2, b2) < 0f && side(b1, b2, a1) * side(b1, b2, a2) < 0f
}

/**
 * Returns the smallest pixel distance to any hit point of the annotation. A dimension missing
 * east2M or north2M returns Float.MAX_VALUE, so it never wins a pick.
 */
private fun distancePxToPlanAnnotation(
    ann: PlanSketchAnnotation,
    tap: Offset,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): Float {
    val sx = worldToScreenX(ann.eastM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
    val sy = worldToScreenY(ann.northM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
    return when (ann.kind) {
        PlanSketchAnnotationKind.TEXT ->
            minOf(
                hypot((tap.x - sx).toDouble(), (tap.y - sy).toDouble()).toFloat(),
                hypot((tap.x - (sx + 6f)).toDouble(), (tap.y - (sy - 6f)).toDouble()).toFloat(),
            )
        PlanSketchAnnotationKind.DIMENSION -> {
            val be2 = ann.east2M ?: return Float.MAX_VALUE
            val bn2 = ann.north2M ?: return Float.MAX_VALUE
            val sx2 = worldToScreenX(be2.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val sy2 = worldToScreenY(bn2.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            minOf(
                distPointToSegmentPx(tap.x, tap.y, sx, sy, sx2, sy2),
                hypot((tap.x - sx).toDouble(), (tap.y - sy).toDouble()).toFloat(),
                hypot((tap.x - sx2).toDouble(), (tap.y - sy2).toDouble()).toFloat(),
                hypot((tap.x - (sx + 6f)).toDouble(), (tap.y - (sy - 6f)).toDouble()).toFloat(),
            )
        }
    }
}

internal fun pickPlanAnnotationAtScreen(
    annotations: List<PlanSketchAnnotation>,
    tap: Offset,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): PlanSketchAnnotation? {
    var best: PlanSketchAnnotation? = null
    // Starting one pixel above the radius lets any candidate within range replace it. Because the
    // comparison is strict, ties keep the earlier annotation in the list.
    var bestD = PlanSketchPickPx + 1f
    for (ann in annotations) {
        val d = distancePxToPlanAnnotation(ann, tap, size, worldCenterE, worldCenterN, scalePxPerM, panPx)
        if (d < bestD) {
            bestD = d
            best = ann
        }
    }
    // The final check drops a best match whose distance lies just past PlanSketchPickPx.
    return best?.takeIf { bestD <= PlanSketchPickPx }
}

/** Prefers the smallest area containing the tap; if none contains it, the nearest edge. */
private fun pickPlanAreaPolylineAtScreen(
    polylines: List<TopoPolyline>,
    tap: Offset,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): TopoPolyline? {
    var best: TopoPolyline? = null
    var bestArea = Float.MAX_VALUE
    // Once an area contains the tap, bestArea holds a polygon area and edges no longer compete.
    var bestContains = false
    // Iterating from the end means that, on equal areas or distances, the later polyline in the
    // list wins because comparisons are strict.
    for (pl in polylines.asReversed()) {
        if (!PlanSketchSurveyColors.isAreaPolyline(pl)) continue
        val verts = pl.vertices
        // Fewer than three vertices cannot enclose the tap and are skipped.
        if (verts.size < 3) continue
        val pts = verts.map { v ->
            Pair(
                worldToScreenX(v.longitude.toFloat(), size, worldCenterE, scalePxPerM, panPx),
                worldToScreenY(v.latitude.toFloat(), size, worldCenterN, scalePxPerM, panPx),
            )
        }
        if (pointInPolygon(tap.x, tap.y, pts)) {
            val area = polygonScreenArea(pts)
            // The first containing area replaces any edge-only match, even if bestArea currently
            // holds a small edge distance.
            if (!bestContains || area < bestArea) {
                bestArea = area
                best = pl
                bestContains = true
            }
        } else {
            var minDist = Float.MAX_VALUE
            for (i in pts.indices) {
                // Wrapping j to zero closes the ring so the last vertex connects back to the
                // first.
                val j = (i + 1) % pts.size
                val d = distPointToSegmentPx(tap.x, tap.y, pts[i].first, pts[i].second, pts[j].first, pts[j].second)
                if (d < minDist) minDist = d
            }
            // While nothing contains the tap, bestArea holds the nearest edge distance so far and
            // is compared against minDist.
            if (!bestContains && minDist <= PlanSketchPickPx && minDist < bestArea) {
                bestArea = minDist
                best = pl
            }
        }
    }
    return best
}

private fun pointInPolygon(px: Float, py: Float, pts: List<Pair<Float, Float>>): Boolean {
    var inside = false
    var j = pts.lastIndex
    for (i in pts.indices) {
        val (xi, yi) = pts[i]
        val (xj, yj) = pts[j]
        // Ray casting counts edges that straddle py and cross the rightward ray from the tap, and
        // an odd count means inside. For the square (0,0),(10,0),(10,10),(0,10) with tap (5,5),
        // only the edge at x=10 toggles, so the result is true. The 1e-12f term keeps the divisor
        // from being exactly zero.
        if (((yi > py) != (yj > py)) && (px < (xj - xi) * (py - yi) / (yj - yi + 1e-12f) + xi)) {
            inside = !inside
        }
        j = i
    }
    return inside
}

private fun polygonScreenArea(pts: List<Pair<Float, Float>>): Float {
    var s = 0f
    for (i in pts.indices) {
        val j = (i + 1) % pts.size
        // This is the shoelace sum. abs makes the result independent of winding direction, so a
        // 10-by-10 square gives 100.
        s += pts[i].first * pts[j].second - pts[j].first * pts[i].second
    }
    return abs(s) * 0.5f
}

private fun distPointToSegmentPx(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
    val abx = bx - ax
    val aby = by - ay
    val apx = px - ax
    val apy = py - ay
    val ab2 = abx * abx + aby * aby
    // Segments shorter than about 0.01 px are treated as a point to avoid dividing by a near-zero
    // length.
    if (ab2 < 1e-4f) return hypot(apx.toDouble(), apy.toDouble()).toFloat()
    // t is the projection of p onto ab, clamped to the segment. For a=(0,0), b=(10,0), p=(15,3), t
    // = 150/100 = 1.5, which clamps to 1, so the distance is hypot(5,3) ≈ 5.83.
    val t = ((apx * abx + apy * aby) / ab2).coerceIn(0f, 1f)
    return hypot((apx - abx * t).toDouble(), (apy - t * aby).toDouble()).toFloat()
}
