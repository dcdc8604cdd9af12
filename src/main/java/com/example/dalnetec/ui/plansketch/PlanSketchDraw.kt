/*
 * Renders the plan sketch layers (grid, bounds frame, survey legs and splays, left/right
 * dimensions, station dots and labels, wall polylines, annotations) into a Compose DrawScope, and
 * exports the sketch as an SVG or PNG file. Every draw function takes the same world centre, scale
 * and pan and passes them to worldToScreenX and worldToScreenY, so layers drawn with the same
 * values line up. Export writes the file into an export_cache directory under the app cache, hands
 * it to PublicExportStorage.publishFile, and reports the result or any exception in a toast.
 */
package com.example.dalnetec.ui.plansketch

import android.content.Context
import android.content.res.Resources
import android.graphics.Paint
import android.widget.Toast
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.survey.SurveyGeometry
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames
import java.io.File
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal fun runPlanSketchExport(
    context: Context,
    resources: Resources,
    svg: Boolean,
    canvasSize: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
    walls: List<TopoPolyline>,
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    annotations: List<PlanSketchAnnotation>,
    layers: List<TopoLayer>,
) {
    // Either side under 16 px aborts with a toast before any file or directory is touched.
    if (canvasSize.width < 16f || canvasSize.height < 16f) {
        Toast.makeText(context, resources.getString(R.string.plan_sketch_export_too_small), Toast.LENGTH_SHORT).show()
        return
    }
    // Name of the project whose id matches the current id; it is null when no project matches, and
    // it is passed to publishFile as is.
    val projName = AppContainer.projectRepository.projects.value
        .firstOrNull { it.id == AppContainer.projectRepository.currentProjectId.value }?.name
    // The cache subdirectory is created if missing; the result of mkdirs is not checked, so a
    // creation failure only shows up when the file is written.
    val cache = File(context.cacheDir, "export_cache").apply { mkdirs() }
    try {
        val outFile: File
        val mimeType: String
        val fileName: String
        // The SVG path keeps the fractional canvas size, while the PNG path needs whole pixels.
        if (svg) {
            fileName = ExportFileNames.exportFileName("plan", "svg")
            outFile = File(cache, fileName)
            mimeType = "image/svg+xml"
            PlanSketchExport.writePlanSvg(
                file = outFile,
                widthPx = canvasSize.width,
                heightPx = canvasSize.height,
                worldCenterE = worldCenterE,
                worldCenterN = worldCenterN,
                scalePxPerM = scalePxPerM,
                panPx = panPx,
                walls = walls,
                stations = stations,
                shots = shots,
                annotations = annotations,
                layers = layers,
            )
        } else {
            fileName = ExportFileNames.exportFileName("plan", "png")
            outFile = File(cache, fileName)
            mimeType = "image/png"
            PlanSketchExport.writePlanPng(
                file = outFile,
                widthPx = canvasSize.width.toInt().coerceAtLeast(1),
                heightPx = canvasSize.height.toInt().coerceAtLeast(1),
                worldCenterE = worldCenterE,
                worldCenterN = worldCenterN,
                scalePxPerM = scalePxPerM,
                panPx = panPx,
                walls = walls,
                stations = stations,
                shots = shots,
                annotations = annotations,
                layers = layers,
            )
        }
        // The string returned here is what the success toast shows to the user.
        val shown = PublicExportStorage.publishFile(context, outFile, fileName, mimeType, projName)
        Toast.makeText(
            context,
            resources.getString(R.string.plan_sketch_export_done, shown),
            Toast.LENGTH_LONG,
        ).show()
    } catch (e: Exception) {
        // Any Exception from writing or publishing ends up here; when it has no message, the
        // literal "export" is shown instead.
        Toast.makeText(context, e.message ?: "export", Toast.LENGTH_LONG).show()
    }
}

/**
 * Each annotation's label is anchored at its east/north point; DIMENSION annotations that have
 * both second coordinates also get a cyan line to that second point.
 */
internal fun DrawScope.drawPlanAnnotations(
    annotations: List<PlanSketchAnnotation>,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
) {
    // The Paint is built on every call, and its textSize is raw pixels, so the text does not scale
    // with screen density the way the dp stroke widths do.
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(230, 200, 245, 255)
        textSize = 28f
    }
    // Text goes through the native Android canvas, because the Paint used for labels is an
    // android.graphics.Paint.
    val canvas = drawContext.canvas.nativeCanvas
    for (a in annotations) {
        val x = worldToScreenX(a.eastM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
        val y = worldToScreenY(a.northM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
        if (a.kind == PlanSketchAnnotationKind.DIMENSION) {
            val e2 = a.east2M
            val n2 = a.north2M
            // A DIMENSION annotation that is missing either second coordinate is drawn with only
            // its label.
            if (e2 != null && n2 != null) {
                val x2 = worldToScreenX(e2.toFloat(), size, worldCenterE, scalePxPerM, panPx)
                val y2 = worldToScreenY(n2.toFloat(), size, worldCenterN, scalePxPerM, panPx)
                drawLine(
                    color = Color(0xFF80DEEA),
                    start = Offset(x, y),
                    end = Offset(x2, y2),
                    strokeWidth = 2.dp.toPx(),
                )
            }
        }
        // The label is offset 6 px right and 6 px up, since screen y grows downward.
        canvas.drawText(a.label, x + 6f, y - 6f, textPaint)
    }
}

/**
 * Draws lines at every multiple of stepM in east and north that falls inside the visible area;
 * stepM must be positive for either loop to advance.
 */
internal fun DrawScope.drawPlanGrid(
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
    stepM: Float,
) {
    // All four canvas corners are mapped back to world coordinates, and min/max is taken over
    // them, so the visible box is correct whichever way the mapping flips or orders the axes.
    val (wL, nBottom) = screenToWorldEn(Offset(0f, 0f), size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    val (wR, nTop) = screenToWorldEn(Offset(size.width, 0f), size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    val (wL2, nB2) = screenToWorldEn(Offset(0f, size.height), size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    val (wR2, nT2) = screenToWorldEn(Offset(size.width, size.height), size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    val eastMin = minOf(wL, wR, wL2, wR2)
    val eastMax = maxOf(wL, wR, wL2, wR2)
    val northMin = minOf(nBottom, nTop, nB2, nT2)
    val northMax = maxOf(nBottom, nTop, nB2, nT2)

    // Starts at the multiple of stepM at or below the edge, e.g. eastMin -7.3 with stepM 5 gives
    // floor(-1.46) = -2, so the first line is at -10. Adding 1% of a step to the end keeps a line
    // lying exactly on eastMax from being lost to float rounding.
    val startE = floor(eastMin / stepM) * stepM
    val endE = eastMax + stepM * 0.01f
    var e = startE
    while (e <= endE) {
        val x = worldToScreenX(e, size, worldCenterE, scalePxPerM, panPx)
        // Each vertical line spans the full visible north range; min/max orders its endpoints top
        // to bottom.
        val y1 = worldToScreenY(northMax, size, worldCenterN, scalePxPerM, panPx)
        val y2 = worldToScreenY(northMin, size, worldCenterN, scalePxPerM, panPx)
        drawLine(
            color = Color(PlanSketchGridColor.toULong()),
            start = Offset(x, min(y1, y2)),
            end = Offset(x, max(y1, y2)),
            strokeWidth = 1.dp.toPx(),
        )
        e += stepM
    }
    // Horizontal lines follow the same rule: the first multiple of stepM at or below northMin, up
    // to northMax plus 1% of a step.
    val startN = floor(northMin / stepM) * stepM
    val endN = northMax + stepM * 0.01f
    var n = startN
    while (n <= endN) {
        val y = worldToScreenY(n, size, worldCenterN, scalePxPerM, panPx)
        val x1 = worldToScreenX(eastMin, size, worldCenterE, scalePxPerM, panPx)
        val x2 = worldToScreenX(eastMax, size, worldCenterE, scalePxPerM, panPx)
        drawLine(
            color = Color(PlanSketchGridColor.toULong()),
            start = Offset(min(x1, x2), y),
            end = Offset(max(x1, x2), y),
            strokeWidth = 1.dp.toPx(),
        )
        n += stepM
    }
}

/** Draws a thin translucent white frame around [bounds]. */
internal fun DrawScope.drawSketchGridBoundsFrame(
    bounds: PlanBounds,
    size: Size,
    worldCenterX: Float,
    worldCenterY: Float,
    scalePxPerM: Float,
    panPx: Offset,
) {
    // The bounds corners are projected and then ordered with min/max, so the four edges form a
    // proper rectangle on screen whatever the axis direction.
    val l = worldToScreenX(bounds.minE.toFloat(), size, worldCenterX, scalePxPerM, panPx)
    val r = worldToScreenX(bounds.maxE.toFloat(), size, worldCenterX, scalePxPerM, panPx)
    val y1 = worldToScreenY(bounds.minN.toFloat(), size, worldCenterY, scalePxPerM, panPx)
    val y2 = worldToScreenY(bounds.maxN.toFloat(), size, worldCenterY, scalePxPerM, panPx)
    val left = min(l, r)
    val right = maxOf(l, r)
    val top = min(y1, y2)
    val bottom = max(y1, y2)
    val frame = Color.White.copy(alpha = 0.22f)
    val stroke = 1.5.dp.toPx()
    drawLine(
        color = frame,
        start = Offset(left, top),
        end = Offset(right, top),
        strokeWidth = stroke,
    )
    drawLine(
        color = frame,
        start = Offset(left, bottom),
        end = Offset(right, bottom),
        strokeWidth = stroke,
    )
    drawLine(
        color = frame,
        start = Offset(left, top),
        end = Offset(left, bottom),
        strokeWidth = stroke,
    )
    drawLine(
        color = frame,
        start = Offset(right, top),
        end = Offset(right, bottom),
        strokeWidth = stroke,
    )
}

internal fun DrawScope.drawSurveyNetwork(
    size: Size,
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
) {
    // If two stations share an id, associateBy keeps the last one, and every shot then resolves to
    // that station.
    val byId = stations.associateBy { it.id }
    for (shot in shots) {
        // A shot whose from-station is unknown is skipped.
        val a = byId[shot.fromStationId] ?: continue
        val sx = worldToScreenX(a.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
        val sy = worldToScreenY(a.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
        // Shots with a target station are drawn as legs between two known stations. A leg whose
        // target id is not found is skipped entirely, not drawn as a splay.
        if (shot.toStationId != null) {
            val b = byId[shot.toStationId] ?: continue
            val ex = worldToScreenX(b.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val ey = worldToScreenY(b.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            drawLine(
                color = PlanSketchSurveyColors.leg,
                start = Offset(sx, sy),
                end = Offset(ex, ey),
                strokeWidth = PlanSketchSurveyColors.legStrokeDp.toPx(),
            )
        } else {
            // Shots with no target station are drawn as radial lines from the start station, using
            // the east and north offsets computed from length, azimuth and clino. The altitude
            // offset is dropped because this is a plan view.
            val (de, dn, _) = SurveyGeometry.deltaEastingNorthingAltitude(shot.lengthM, shot.azimuthDeg, shot.clinoDeg)
            val ex = worldToScreenX((a.eastingM + de).toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val ey = worldToScreenY((a.northingM + dn).toFloat(), size, worldCenterN, scalePxPerM, panPx)
            drawLine(
                color = PlanSketchSurveyColors.radial,
                start = Offset(sx, sy),
                end = Offset(ex, ey),
                strokeWidth = PlanSketchSurveyColors.radialStrokeDp.toPx(),
            )
        }
    }
    // These dimensions are drawn after the shots and before the stations, so the station dots sit
    // on top of both legs and dimension lines.
    for (dim in surveyPlanLeftRightDimensions(stations, shots)) {
        drawPlanLegLeftRight(dim, size, worldCenterE, worldCenterN, scalePxPerM, panPx)
    }
    for (st in stations) {
        val x = worldToScreenX(st.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
        val y = worldToScreenY(st.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
        // Reference stations get a larger amber dot; all other stations get a smaller translucent
        // white one.
        val r = if (st.isReference) 6.dp.toPx() else 4.5.dp.toPx()
        drawCircle(
            color = if (st.isReference) Color(0xFFFFCA28) else Color.White.copy(alpha = 0.9f),
            radius = r,
            center = Offset(x, y),
        )
    }
}

/** Draws left and right wall distances from the leg midpoint along [PlanLegLeftRight.leftUnitE] / [PlanLegLeftRight.leftUnitN]. */
internal fun DrawScope.drawPlanLegLeftRight(
    dim: PlanLegLeftRight,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
) {
    val xm = worldToScreenX(dim.midE.toFloat(), size, worldCenterE, scalePxPerM, panPx)
    val ym = worldToScreenY(dim.midN.toFloat(), size, worldCenterN, scalePxPerM, panPx)
    val stroke = 2.dp.toPx()

    // lgM reaches along the left unit vector and ldM along its opposite; a null value skips that
    // side. E.g. midpoint (10, 20), left unit (0, 1) and lgM 1.5 give an endpoint at (10, 21.5).
    dim.lgM?.let { reach ->
        val ex = dim.midE + dim.leftUnitE * reach
        val ey = dim.midN + reach * dim.leftUnitN
        val sx = worldToScreenX(ex.toFloat(), size, worldCenterE, scalePxPerM, panPx)
        val sy = worldToScreenY(ey.toFloat(), size, worldCenterN, scalePxPerM, panPx)
        drawLine(
            color = PlanDimensionDrawColor,
            start = Offset(xm, ym),
            end = Offset(sx, sy),
            strokeWidth = stroke,
        )
    }
    // Subtracting the unit vector puts this line on the opposite side, e.g. ldM 2 from the same
    // midpoint ends at (10, 18).
    dim.ldM?.let { reach ->
        val ex = dim.midE - dim.leftUnitE * reach
        val ey = dim.midN - reach * dim.leftUnitN
        val sx = worldToScreenX(ex.toFloat(), size, worldCenterE, scalePxPerM, panPx)
        val sy = worldToScreenY(ey.toFloat(), size, worldCenterN, scalePxPerM, panPx)
        drawLine(
            color = PlanDimensionDrawColor,
            start = Offset(xm, ym),
            end = Offset(sx, sy),
            strokeWidth = stroke,
        )
    }
}

internal fun DrawScope.drawSurveyStationLabels(
    size: Size,
    stations: List<SurveyStation>,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
) {
    // An empty list returns before any Paint is created.
    if (stations.isEmpty()) return
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.argb(245, 255, 255, 255)
        textSize = 26f
    }
    val canvas = drawContext.canvas.nativeCanvas
    for (st in stations) {
        val x = worldToScreenX(st.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
        val y = worldToScreenY(st.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
        // Station codes are offset 8 px right and up, clear of the station dot, which is at most 6
        // dp in radius.
        canvas.drawText(st.code, x + 8f, y - 8f, textPaint)
    }
}

/**
 * Vertex longitude is treated as east and latitude as north. Fewer than two vertices draws
 * nothing.
 */
internal fun DrawScope.drawWallPolyline(
    poly: TopoPolyline,
    strokeColor: Color,
    fillColor: Color?,
    size: Size,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
) {
    val verts = poly.vertices
    if (verts.size < 2) return
    val path = Path()
    val first = verts[0]
    path.moveTo(
        worldToScreenX(first.longitude.toFloat(), size, worldCenterE, scalePxPerM, panPx),
        worldToScreenY(first.latitude.toFloat(), size, worldCenterN, scalePxPerM, panPx),
    )
    for (i in 1 until verts.size) {
        val v = verts[i]
        path.lineTo(
            worldToScreenX(v.longitude.toFloat(), size, worldCenterE, scalePxPerM, panPx),
            worldToScreenY(v.latitude.toFloat(), size, worldCenterN, scalePxPerM, panPx),
        )
    }
    // The path is closed only when the polyline is flagged closed and has at least three vertices;
    // the fill uses the same condition.
    if (poly.closed && verts.size >= 3) {
        path.close()
    }
    if (fillColor != null && poly.closed && verts.size >= 3) {
        // The fill is drawn before the stroke, so the outline stays visible on top of it.
        drawPath(path, fillColor)
    }
    // Area polylines are clamped to 1 to 2.5 px, and all others to 1 to 64 px, whatever width is
    // stored.
    val wPx = if (PlanSketchSurveyColors.isAreaPolyline(poly)) {
        poly.strokeWidthPx.coerceIn(1f, 2.5f)
    } else {
        poly.strokeWidthPx.coerceIn(1f, 64f)
    }
    // Dashing applies only to unfilled lines. Dash and gap are 3 and 2 times the width, with
    // floors of 6 and 4 px: width 1.5 gives a 6 px dash and a 4 px gap, and width 4 gives 12 and
    // 8.
    val pathEffect: PathEffect? = if (poly.strokeDashed && fillColor == null) {
        PathEffect.dashPathEffect(
            floatArrayOf(
                (3f * wPx).coerceAtLeast(6f),
                (2f * wPx).coerceAtLeast(4f),
            ),
            0f,
        )
    } else {
        null
    }
    drawPath(
        path,
        color = strokeColor,
        style = Stroke(width = wPx, pathEffect = pathEffect),
    )
}
