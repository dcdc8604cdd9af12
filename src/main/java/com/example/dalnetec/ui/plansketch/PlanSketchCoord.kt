/*
 * Converts between world east/north metres and canvas pixels, and derives the view settings the
 * sketch needs from that mapping. planContentBounds gathers an extent from stations, shots, wall
 * vertices and annotations, and planViewportForBounds turns that extent into a centre and a
 * pixel-per-metre scale. screenToWorldEn and worldToScreenX/Y are inverses that share the same
 * centre, scale and pan. North grows upward while screen y grows downward. The grid helpers use
 * this projection to find the visible area, choose a step and reject points outside it.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex
import com.example.dalnetec.data.survey.SurveyGeometry

// --- World N/E coordinates (1 m = 1 world unit) ---

fun planViewportForBounds(canvasSize: Size, bounds: PlanBounds): PlanViewport {
    // The centre is the middle of the extent; pan starts at zero, so this centre lands in the
    // middle of the canvas.
    val cx = ((bounds.minE + bounds.maxE) / 2.0).toFloat()
    val cy = ((bounds.minN + bounds.maxN) / 2.0).toFloat()
    // Each span is at least 2 m, so a single point or a straight east–west or north–south line
    // still gives a finite scale.
    val spanE = (bounds.maxE - bounds.minE).toFloat().coerceAtLeast(2f)
    val spanN = (bounds.maxN - bounds.minN).toFloat().coerceAtLeast(2f)
    val spanMax = maxOf(spanE, spanN) * 1.2f
    val minSide = minOf(canvasSize.width, canvasSize.height)
    // The larger span gets 20% margin and the page uses 85% of its shorter side. Example: bounds E
    // 0..10 and N 0..4 on a 1080×1920 canvas give spanMax 12 and scale 1080/12×0.85 = 76.5 px/m; a
    // lone point gives 382.5 px/m. The result is clamped to 4..400.
    val scale = (minSide / spanMax * 0.85f).coerceIn(4f, 400f)
    return PlanViewport(cx, cy, scale, Offset.Zero)
}

fun planContentBounds(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    walls: List<TopoPolyline>,
    annotations: List<PlanSketchAnnotation> = emptyList(),
): PlanBounds? {
    // These are sentinels that any real coordinate replaces; if they are still in place at the
    // end, nothing was added and null is returned.
    var minE = Double.MAX_VALUE
    var maxE = -Double.MAX_VALUE
    var minN = Double.MAX_VALUE
    var maxN = -Double.MAX_VALUE
    fun addE(v: Double) {
        minE = minOf(minE, v)
        maxE = maxOf(maxE, v)
    }
    fun addN(v: Double) {
        minN = minOf(minN, v)
        maxN = maxOf(maxN, v)
    }
    for (s in stations) {
        addE(s.eastingM)
        addN(s.northingM)
    }
    val byId = stations.associateBy { it.id }
    for (shot in shots) {
        // A shot with an unknown from-station is skipped entirely. For a leg, the from point is
        // added before the to-station lookup, so an unknown to-station still leaves the from point
        // in the bounds.
        val from = byId[shot.fromStationId] ?: continue
        addE(from.eastingM); addN(from.northingM)
        if (shot.toStationId != null) {
            val t = byId[shot.toStationId] ?: continue
            addE(t.eastingM); addN(t.northingM)
        } else {
            // A shot without a to-station contributes the endpoint computed from its length,
            // azimuth and clino; the altitude delta is ignored.
            val (de, dn, _) = SurveyGeometry.deltaEastingNorthingAltitude(shot.lengthM, shot.azimuthDeg, shot.clinoDeg)
            addE(from.eastingM + de); addN(from.northingM + dn)
        }
    }
    for (w in walls) {
        for (v in w.vertices) {
            // Wall vertices keep easting in longitude and northing in latitude, the same mapping
            // that vertexInsideGridBounds builds.
            addE(v.longitude)
            addN(v.latitude)
        }
    }
    for (a in annotations) {
        addE(a.eastM)
        addN(a.northM)
        val be = a.east2M
        val bn = a.north2M
        // The second point counts only when both of its coordinates are present.
        if (be != null && bn != null) {
            addE(be)
            addN(bn)
        }
    }
    if (minE == Double.MAX_VALUE) return null
    return PlanBounds(minE, maxE, minN, maxN)
}

/** World bounds covered by the canvas. */
fun visibleGridBoundsFromViewport(
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): PlanBounds? {
    // A zero or sub-pixel canvas, such as one not yet laid out, gives null.
    if (size.width < 1f || size.height < 1f) return null
    val tl = screenToWorldEn(Offset(0f, 0f), size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    val tr = screenToWorldEn(Offset(size.width, 0f), size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    val bl = screenToWorldEn(Offset(0f, size.height), size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    val br = screenToWorldEn(Offset(size.width, size.height), size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    // Taking the min and max over all four corners keeps the result ordered even though the y axis
    // is flipped; the top corners give maxN.
    val minE = minOf(tl.first, tr.first, bl.first, br.first).toDouble()
    val maxE = maxOf(tl.first, tr.first, bl.first, br.first).toDouble()
    val minN = minOf(tl.second, tr.second, bl.second, br.second).toDouble()
    val maxN = maxOf(tl.second, tr.second, bl.second, br.second).toDouble()
    return PlanBounds(minE, maxE, minN, maxN)
}

/**
 * Both ranges are inclusive, so a point exactly on an edge counts as inside.
 */
fun isInsidePlanBounds(eastM: Double, northM: Double, bounds: PlanBounds): Boolean =
    eastM in bounds.minE..bounds.maxE && northM in bounds.minN..bounds.maxN

/**
 * Vertices outside [bounds] are rejected (null).
 * @param bounds null = no constraint.
 */
fun vertexInsideGridBounds(eastM: Double, northM: Double, bounds: PlanBounds?): TopoVertex? {
    // Without bounds, every point is accepted.
    if (bounds == null) return TopoVertex(latitude = northM, longitude = eastM)
    return if (isInsidePlanBounds(eastM, northM, bounds)) {
        TopoVertex(latitude = northM, longitude = eastM)
    } else {
        null
    }
}

/** Grid step in metres suited to the zoom. */
fun pickGridStepM(scalePxPerM: Float): Float {
    val targetPx = 48f
    // This is the number of metres that 48 px covers, snapped to the nearest list value. Example:
    // 76.5 px/m gives 0.627 m, which snaps to 0.5 (0.127 away, against 0.373 for 1). A tie goes to
    // the earlier, smaller value.
    val m = targetPx / scalePxPerM
    val nice = floatArrayOf(0.1f, 0.2f, 0.5f, 1f, 2f, 5f, 10f, 20f, 50f, 100f, 200f)
    return nice.minBy { kotlin.math.abs(it - m) }
}

// --- Screen ↔ world projection ---

fun screenToWorldEn(
    screen: Offset,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): Pair<Float, Float> {
    val originX = size.width / 2f
    val originY = size.height / 2f
    // Example with a 1000×800 canvas, centre (5, 2), 100 px/m and no pan: screen (600, 300) gives
    // e = 5 + 100/100 = 6 and n = 2 − (−100)/100 = 3.
    val e = worldCenterE + (screen.x - originX - panPx.x) / scalePxPerM
    val n = worldCenterN - (screen.y - originY - panPx.y) / scalePxPerM
    return e to n
}

fun worldToScreenX(
    e: Float,
    size: Size,
    worldCenterE: Float,
    scalePxPerM: Float,
    panPx: Offset,
): Float {
    val originX = size.width / 2f
    return (originX + panPx.x + (e - worldCenterE) * scalePxPerM)
}

fun worldToScreenY(
    n: Float,
    size: Size,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
): Float {
    val originY = size.height / 2f
    // The minus sign mirrors screenToWorldEn: a higher northing gives a smaller y, so the point
    // sits higher on screen.
    return originY + panPx.y - (n - worldCenterN) * scalePxPerM
}
