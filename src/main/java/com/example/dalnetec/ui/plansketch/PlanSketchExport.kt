/*
 * Renders a plan or profile view of a survey either as SVG text or as a PNG bitmap, using the same
 * centre, scale and pan as the screen. Each world point goes through worldToScreenX/Y. Layers are
 * painted in a fixed order so that later ones cover earlier ones: the centreline or profile
 * skeleton with its dimensions and stations, then walls, then annotations and their labels. The
 * PNG writers share one stroke Paint and one fill Paint across all layers, so each section sets
 * the colour, width and effect it needs before drawing. The profile writers pass along-track
 * distance and height through the east and north slots of the projection.
 */
package com.example.dalnetec.ui.plansketch

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.ProfileSketchAnnotation
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.survey.SurveyGeometry
import java.io.File
import java.io.FileOutputStream

/** Couleur ARGB → SVG `rgba` (alpha 0–1). */
internal fun argbToSvgRgba(argb: Int): String {
    // Each channel is a byte taken out of the packed int, and alpha is scaled to 0..1. For
    // example, 0x80FF0000 gives rgba(255,0,0,0.50196…) because alpha is 128/255.
    val r = (argb ushr 16) and 0xFF
    val g = (argb ushr 8) and 0xFF
    val b = argb and 0xFF
    val a = ((argb ushr 24) and 0xFF).coerceIn(0, 255) / 255.0
    return "rgba($r,$g,$b,$a)"
}

/**
 * Holds the four writers, which keep no state between calls. Each call builds its whole output in
 * memory and writes the file once at the end.
 */
object PlanSketchExport {

    /**
     * Writes an SVG of the plan at widthPx×heightPx using the given view, so the picture matches
     * the canvas for the same centre, scale and pan. Elements outside the page are still written,
     * just positioned off it.
     */
    @Suppress("LongParameterList")
    fun writePlanSvg(
        file: File,
        widthPx: Float,
        heightPx: Float,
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
        val size = Size(widthPx, heightPx)
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        // The page size is written truncated to whole pixels, while coordinates keep their float
        // values.
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"${widthPx.toInt()}\" height=\"${heightPx.toInt()}\">\n")
        // The background rect comes first so that every later element is drawn over it.
        sb.append("<rect width=\"100%\" height=\"100%\" fill=\"#161618\"/>\n")
        // Shots are resolved through this map; a shot whose from-station or to-station id is
        // absent from stations is left out.
        val byId = stations.associateBy { it.id }
        for (shot in shots) {
            val a = byId[shot.fromStationId] ?: continue
            val ax = worldToScreenX(a.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val ay = worldToScreenY(a.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            val toId = shot.toStationId
            if (toId != null) {
                val b = byId[toId] ?: continue
                val bx = worldToScreenX(b.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
                val by = worldToScreenY(b.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
                // A leg between two known stations uses the leg colour at width 3.
                sb.append("<line x1=\"").append(ax).append("\" y1=\"").append(ay).append("\" x2=\"").append(bx)
                    .append("\" y2=\"").append(by).append("\" stroke=\"")
                    .append(PlanSketchSurveyColors.argbToSvgHex(PlanSketchSurveyColors.legStrokeArgb)).append("\" stroke-width=\"3\"/>\n")
            } else {
                // Splay shot: endpoint computed from the shot's own length, azimuth and clino
                val (de, dn, _) =
                    SurveyGeometry.deltaEastingNorthingAltitude(shot.lengthM, shot.azimuthDeg, shot.clinoDeg)
                val bx = worldToScreenX(
                    (a.eastingM + de).toFloat(),
                    size,
                    worldCenterE,
                    scalePxPerM,
                    panPx,
                )
                val by = worldToScreenY(
                    (a.northingM + dn).toFloat(),
                    size,
                    worldCenterN,
                    scalePxPerM,
                    panPx,
                )
                // Splays use the radial colour at width 2, thinner than legs.
                sb.append("<line x1=\"").append(ax).append("\" y1=\"").append(ay).append("\" x2=\"").append(bx)
                    .append("\" y2=\"").append(by).append("\" stroke=\"")
                    .append(PlanSketchSurveyColors.argbToSvgHex(PlanSketchSurveyColors.radialStrokeArgb)).append("\" stroke-width=\"2\"/>\n")
            }
        }
        // For the left/right widths, lgM is drawn from the midpoint along the left unit vector and
        // ldM the same way in the opposite direction; a null value draws nothing. Example: mid
        // (10, 5), left unit (0, 1) and lgM 1.5 give an end at (10, 6.5).
        for (d in surveyPlanLeftRightDimensions(stations, shots)) {
            val px = worldToScreenX(d.midE.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val py = worldToScreenY(d.midN.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            d.lgM?.let { lg ->
                val ex = d.midE + d.leftUnitE * lg
                val ny = d.midN + d.leftUnitN * lg
                val ex2 = worldToScreenX(ex.toFloat(), size, worldCenterE, scalePxPerM, panPx)
                val ey2 = worldToScreenY(ny.toFloat(), size, worldCenterN, scalePxPerM, panPx)
                sb.append("<line x1=\"").append(px).append("\" y1=\"").append(py).append("\" x2=\"").append(ex2)
                    .append("\" y2=\"").append(ey2).append("\" stroke=\"#80CBC4\" stroke-width=\"2\"/>\n")
            }
            d.ldM?.let { ld ->
                val ex = d.midE - d.leftUnitE * ld
                val ny = d.midN - d.leftUnitN * ld
                val ex2 = worldToScreenX(ex.toFloat(), size, worldCenterE, scalePxPerM, panPx)
                val ey2 = worldToScreenY(ny.toFloat(), size, worldCenterN, scalePxPerM, panPx)
                sb.append("<line x1=\"").append(px).append("\" y1=\"").append(py).append("\" x2=\"").append(ex2)
                    .append("\" y2=\"").append(ey2).append("\" stroke=\"#80CBC4\" stroke-width=\"2\"/>\n")
            }
        }
        for (st in stations) {
            val sx = worldToScreenX(st.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val sy = worldToScreenY(st.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            // Reference stations get a different fill. Circles come after the shots so they sit on
            // top of the line ends.
            val fill = if (st.isReference) "#FFCA28" else "#E0E0E0"
            sb.append("<circle cx=\"").append(sx).append("\" cy=\"").append(sy)
                .append("\" r=\"5\" fill=\"").append(fill).append("\"/>\n")
        }
        for (poly in walls) {
            // A path needs two points, so shorter polylines are skipped.
            if (poly.vertices.size < 2) continue
            // This is the colour of the first layer whose id matches. It is null when the wall has
            // no layer or the id is not found, and wallStrokeArgb receives that null as is.
            val layerArgb = poly.layerId?.let { lid -> layers.firstOrNull { it.id == lid }?.colorArgb }
            val strokeHex = PlanSketchSurveyColors.argbToSvgHex(
                PlanSketchSurveyColors.wallStrokeArgb(poly, layerArgb),
            )
            val d = StringBuilder()
            val v0 = poly.vertices[0]
            val sx0 = worldToScreenX(v0.longitude.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val sy0 = worldToScreenY(v0.latitude.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            // The path is a move to the first vertex and a line to each next one, with easting
            // read from longitude and northing from latitude.
            d.append("M ").append(sx0).append(",").append(sy0)
            for (i in 1 until poly.vertices.size) {
                val v = poly.vertices[i]
                val sx = worldToScreenX(v.longitude.toFloat(), size, worldCenterE, scalePxPerM, panPx)
                val sy = worldToScreenY(v.latitude.toFloat(), size, worldCenterN, scalePxPerM, panPx)
                d.append(" L ").append(sx).append(",").append(sy)
            }
            // Closing and filling both need the closed flag and at least three vertices; a closed
            // two-point line stays open and unfilled.
            if (poly.closed && poly.vertices.size >= 3) d.append(" Z")
            val fillArgb = PlanSketchSurveyColors.wallFillArgb(poly)
            val fillAttr =
                if (fillArgb != null && poly.closed && poly.vertices.size >= 3) {
                    " fill=\"${argbToSvgRgba(fillArgb)}\""
                } else {
                    " fill=\"none\""
                }
            // Area outlines end up between 1 and 2.5 px. Other walls end up between 1 and 8 px: 12
            // becomes 8 and 0.5 becomes 1.
            val sw =
                if (PlanSketchSurveyColors.isAreaPolyline(poly)) {
                    minOf(3f, poly.strokeWidthPx.coerceIn(1f, 2.5f))
                } else {
                    minOf(8f, poly.strokeWidthPx.coerceIn(1f, 64f))
                }
            // Only unfilled walls get dashes. Dash and gap scale with the width, with floors of 6
            // and 4: width 2 gives 5→6 and 3.6→4, and width 8 gives 20 and 14.4.
            val dash =
                if (poly.strokeDashed && fillArgb == null) {
                    val u = 2.5f * sw
                    val g = 1.8f * sw
                    " stroke-dasharray=\"${u.coerceAtLeast(6f)} ${g.coerceAtLeast(4f)}\""
                } else {
                    ""
                }
            sb.append("<path d=\"").append(d).append("\"").append(fillAttr)
                .append(" stroke=\"").append(strokeHex).append("\" stroke-width=\"").append(sw)
                .append("\"").append(dash).append("/>\n")
        }
        for (ann in annotations) {
            val ax = worldToScreenX(ann.eastM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val ay = worldToScreenY(ann.northM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            // The extra line is drawn only for DIMENSION annotations with both second coordinates,
            // but every annotation still gets its label.
            if (ann.kind == PlanSketchAnnotationKind.DIMENSION && ann.east2M != null && ann.north2M != null) {
                val bx = worldToScreenX(ann.east2M.toFloat(), size, worldCenterE, scalePxPerM, panPx)
                val by = worldToScreenY(ann.north2M.toFloat(), size, worldCenterN, scalePxPerM, panPx)
                sb.append("<line x1=\"").append(ax).append("\" y1=\"").append(ay).append("\" x2=\"").append(bx)
                    .append("\" y2=\"").append(by).append("\" stroke=\"#80DEEA\" stroke-width=\"2\"/>\n")
            }
            // The label is placed as element text, so `&`, `<` and `>` are escaped. `&` must be
            // replaced first. Otherwise the `&` inside the new `&lt;` and `&gt;` would be escaped
            // a second time.
            val label = ann.label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // The label sits 6 px right of and 6 px above the anchor point.
            sb.append("<text x=\"").append(ax + 6f).append("\" y=\"").append(ay - 6f)
                .append("\" fill=\"#E0F7FA\" font-size=\"12\" font-family=\"sans-serif\">").append(label)
                .append("</text>\n")
        }
        sb.append("</svg>\n")
        // Missing parent folders are created first; writeText writes UTF-8, which matches the XML
        // declaration.
        file.parentFile?.mkdirs()
        file.writeText(sb.toString())
    }

    /**
     * Raster version of writePlanSvg with the same view settings and layer order; widths, radii
     * and text size are chosen for the bitmap and differ from the SVG. createBitmap throws for a
     * zero or negative size.
     */
    @Suppress("LongParameterList")
    fun writePlanPng(
        file: File,
        widthPx: Int,
        heightPx: Int,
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
        val bm = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        // This is the same colour as the background rect of the SVG.
        canvas.drawColor(android.graphics.Color.rgb(22, 22, 24))
        val size = Size(widthPx.toFloat(), heightPx.toFloat())
        // One stroke paint serves every line. Each section sets colour and width before drawing,
        // and the wall loop also sets style and path effect.
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        // Serves both station dots and wall fills; a new Paint has FILL style, which the station
        // loop relies on.
        val fillWall = Paint(Paint.ANTI_ALIAS_FLAG)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.rgb(224, 247, 250)
            textSize = 32f
        }
        val byId = stations.associateBy { it.id }
        // The leg style is the default here. The splay branch switches to the radial style and
        // back, so the next leg is not affected.
        stroke.strokeWidth = PlanSketchSurveyColors.legStrokePxExport
        stroke.color = PlanSketchSurveyColors.legStrokeArgb
        for (shot in shots) {
            val a = byId[shot.fromStationId] ?: continue
            val ax = worldToScreenX(a.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val ay = worldToScreenY(a.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            val toId = shot.toStationId
            if (toId != null) {
                val b = byId[toId] ?: continue
                val bx = worldToScreenX(b.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
                val by = worldToScreenY(b.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
                canvas.drawLine(ax, ay, bx, by, stroke)
            } else {
                val (de, dn, _) =
                    SurveyGeometry.deltaEastingNorthingAltitude(shot.lengthM, shot.azimuthDeg, shot.clinoDeg)
                val bx = worldToScreenX(
                    (a.eastingM + de).toFloat(),
                    size,
                    worldCenterE,
                    scalePxPerM,
                    panPx,
                )
                val by = worldToScreenY(
                    (a.northingM + dn).toFloat(),
                    size,
                    worldCenterN,
                    scalePxPerM,
                    panPx,
                )
                // Splays use a thinner, lighter stroke; restore the leg style afterwards
                stroke.strokeWidth = PlanSketchSurveyColors.radialStrokePxExport
                stroke.color = PlanSketchSurveyColors.radialStrokeArgb
                canvas.drawLine(ax, ay, bx, by, stroke)
                stroke.strokeWidth = PlanSketchSurveyColors.legStrokePxExport
                stroke.color = PlanSketchSurveyColors.legStrokeArgb
            }
        }
        // The dimension colour and width are set once, after the shot loop, for all left/right
        // lines.
        stroke.strokeWidth = 2f
        stroke.color = android.graphics.Color.rgb(128, 203, 196)
        for (d in surveyPlanLeftRightDimensions(stations, shots)) {
            val px = worldToScreenX(d.midE.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val py = worldToScreenY(d.midN.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            d.lgM?.let { lg ->
                val ex = worldToScreenX(
                    (d.midE + d.leftUnitE * lg).toFloat(),
                    size,
                    worldCenterE,
                    scalePxPerM,
                    panPx,
                )
                val ey = worldToScreenY(
                    (d.midN + d.leftUnitN * lg).toFloat(),
                    size,
                    worldCenterN,
                    scalePxPerM,
                    panPx,
                )
                canvas.drawLine(px, py, ex, ey, stroke)
            }
            d.ldM?.let { ld ->
                val ex = worldToScreenX(
                    (d.midE - d.leftUnitE * ld).toFloat(),
                    size,
                    worldCenterE,
                    scalePxPerM,
                    panPx,
                )
                val ey = worldToScreenY(
                    (d.midN - d.leftUnitN * ld).toFloat(),
                    size,
                    worldCenterN,
                    scalePxPerM,
                    panPx,
                )
                canvas.drawLine(px, py, ex, ey, stroke)
            }
        }
        for (st in stations) {
            val sx = worldToScreenX(st.eastingM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val sy = worldToScreenY(st.northingM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            // Reference stations are larger (14 px against 11 px) and use a different colour.
            fillWall.color = if (st.isReference) {
                android.graphics.Color.rgb(255, 202, 40)
            } else {
                android.graphics.Color.rgb(224, 224, 224)
            }
            canvas.drawCircle(sx, sy, if (st.isReference) 14f else 11f, fillWall)
        }
        for (poly in walls) {
            if (poly.vertices.size < 2) continue
            // Same layer lookup as the SVG writer: the first layer with a matching id, or null.
            val layerArgb = poly.layerId?.let { lid -> layers.firstOrNull { it.id == lid }?.colorArgb }
            stroke.color = PlanSketchSurveyColors.wallStrokeArgb(poly, layerArgb)
            // Area outlines are clamped to 1..2.5 px and other walls to 2..64 px, with no 8 px cap
            // here.
            stroke.strokeWidth =
                if (PlanSketchSurveyColors.isAreaPolyline(poly)) {
                    poly.strokeWidthPx.coerceIn(1f, 2.5f)
                } else {
                    poly.strokeWidthPx.coerceIn(2f, 64f)
                }
            val path = android.graphics.Path()
            val v0 = poly.vertices[0]
            path.moveTo(
                worldToScreenX(v0.longitude.toFloat(), size, worldCenterE, scalePxPerM, panPx),
                worldToScreenY(v0.latitude.toFloat(), size, worldCenterN, scalePxPerM, panPx),
            )
            for (i in 1 until poly.vertices.size) {
                val v = poly.vertices[i]
                path.lineTo(
                    worldToScreenX(v.longitude.toFloat(), size, worldCenterE, scalePxPerM, panPx),
                    worldToScreenY(v.latitude.toFloat(), size, worldCenterN, scalePxPerM, panPx),
                )
            }
            if (poly.closed && poly.vertices.size >= 3) path.close()
            // The fill is read from fillColorArgb and painted before the outline so that the
            // outline stays on top.
            val fillArgb = poly.fillColorArgb
            if (fillArgb != null && poly.closed && poly.vertices.size >= 3) {
                fillWall.style = Paint.Style.FILL
                fillWall.color = fillArgb
                canvas.drawPath(path, fillWall)
            }
            stroke.style = Paint.Style.STROKE
            // Only unfilled walls get dashes; the intervals are 3× and 2× the stroke width, so 4
            // px gives 12 on and 8 off.
            stroke.pathEffect =
                if (poly.strokeDashed && poly.fillColorArgb == null) {
                    val w = stroke.strokeWidth
                    DashPathEffect(floatArrayOf(w * 3f, w * 2f), 0f)
                } else {
                    null
                }
            canvas.drawPath(path, stroke)
            // The effect is cleared so that the annotation lines after this loop are solid.
            stroke.pathEffect = null
        }
        // Every annotation line uses this one colour and width.
        stroke.strokeWidth = 4f
        stroke.color = android.graphics.Color.rgb(128, 222, 234)
        for (ann in annotations) {
            val ax = worldToScreenX(ann.eastM.toFloat(), size, worldCenterE, scalePxPerM, panPx)
            val ay = worldToScreenY(ann.northM.toFloat(), size, worldCenterN, scalePxPerM, panPx)
            if (ann.kind == PlanSketchAnnotationKind.DIMENSION && ann.east2M != null && ann.north2M != null) {
                val bx = worldToScreenX(ann.east2M.toFloat(), size, worldCenterE, scalePxPerM, panPx)
                val by = worldToScreenY(ann.north2M.toFloat(), size, worldCenterN, scalePxPerM, panPx)
                canvas.drawLine(ax, ay, bx, by, stroke)
            }
            // The label is drawn as plain text with no escaping, 8 px right of the anchor and with
            // its baseline 8 px above it.
            canvas.drawText(ann.label, ax + 8f, ay - 8f, text)
        }
        file.parentFile?.mkdirs()
        // use closes the stream even if compress throws. PNG is lossless, so the quality value 92
        // is ignored.
        FileOutputStream(file).use { out ->
            bm.compress(Bitmap.CompressFormat.PNG, 92, out)
        }
    }

    /**
     * Profile form of writePlanSvg: along-track distance s takes the place of easting and height z
     * the place of northing. centerS and centerZ fill the centre slots of worldToScreenX/Y, so a
     * higher z draws higher on the page.
     */
    @Suppress("LongParameterList")
    internal fun writeProfileSvg(
        file: File,
        widthPx: Float,
        heightPx: Float,
        centerS: Float,
        centerZ: Float,
        scalePxPerM: Float,
        panPx: Offset,
        profile: List<ProfilePoint>,
        walls: List<TopoPolyline>,
        annotations: List<ProfileSketchAnnotation>,
        layers: List<TopoLayer>,
        profileLegs: List<ProfileSzSegment> = emptyList(),
        profileRadials: List<ProfileSzSegment> = emptyList(),
        profileDimensions: List<ProfileWallDimensions> = emptyList(),
        stationMap: Map<String, ProfilePoint> = emptyMap(),
    ) {
        val size = Size(widthPx, heightPx)
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"${widthPx.toInt()}\" height=\"${heightPx.toInt()}\">\n")
        sb.append("<rect width=\"100%\" height=\"100%\" fill=\"#161618\"/>\n")
        // Skeleton mode is chosen when stationMap, legs or radials has any data; dimensions alone
        // do not select it and are drawn only inside it. With no skeleton and fewer than two
        // profile points, no centreline is drawn at all.
        if (stationMap.isNotEmpty() || profileLegs.isNotEmpty() || profileRadials.isNotEmpty()) {
            appendProfileSkeletonSvg(
                sb = sb,
                size = size,
                centerS = centerS,
                centerZ = centerZ,
                scalePxPerM = scalePxPerM,
                panPx = panPx,
                profileLegs = profileLegs,
                profileRadials = profileRadials,
                profileDimensions = profileDimensions,
                stationMap = stationMap,
            )
        } else if (profile.size >= 2) {
            // No skeleton data: fall back to a simple polyline through the profile points
            val path = StringBuilder()
            val p0 = profile[0]
            val x0 = worldToScreenX(p0.sM.toFloat(), size, centerS, scalePxPerM, panPx)
            val y0 = worldToScreenY(p0.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
            path.append("M ").append(x0).append(",").append(y0)
            for (i in 1 until profile.size) {
                val p = profile[i]
                val x = worldToScreenX(p.sM.toFloat(), size, centerS, scalePxPerM, panPx)
                val y = worldToScreenY(p.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
                path.append(" L ").append(x).append(",").append(y)
            }
            sb.append("<path d=\"").append(path).append("\" fill=\"none\" stroke=\"#4FC3F7\" stroke-width=\"4\"/>\n")
            for (p in profile) {
                val px = worldToScreenX(p.sM.toFloat(), size, centerS, scalePxPerM, panPx)
                val py = worldToScreenY(p.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
                sb.append("<circle cx=\"").append(px).append("\" cy=\"").append(py).append("\" r=\"5\" fill=\"#FFCA28\"/>\n")
            }
        }
        for (poly in walls) {
            if (poly.vertices.size < 2) continue
            // The stroke is the RGB of the layer colour with alpha masked off, so 0xFF80CBC4 gives
            // #80CBC4. No layer, or no matching layer, falls back to #BDBDBD.
            val stroke = poly.layerId?.let { lid ->
                val c = layers.firstOrNull { it.id == lid }?.colorArgb
                c?.let { String.format("#%06X", it and 0xFFFFFF) } ?: "#BDBDBD"
            } ?: "#BDBDBD"
            // The width is clamped to 1..64 and then capped at 8, the same rule as non-area walls
            // in the plan SVG.
            val sw = minOf(8f, poly.strokeWidthPx.coerceIn(1f, 64f))
            val d = StringBuilder()
            val v0 = poly.vertices[0]
            // Wall vertices hold s in longitude and z in latitude.
            d.append("M ").append(worldToScreenX(v0.longitude.toFloat(), size, centerS, scalePxPerM, panPx)).append(",")
                .append(worldToScreenY(v0.latitude.toFloat(), size, centerZ, scalePxPerM, panPx))
            for (i in 1 until poly.vertices.size) {
                val v = poly.vertices[i]
                val x = worldToScreenX(v.longitude.toFloat(), size, centerS, scalePxPerM, panPx)
                val y = worldToScreenY(v.latitude.toFloat(), size, centerZ, scalePxPerM, panPx)
                d.append(" L ").append(x).append(",").append(y)
            }
            if (poly.closed && poly.vertices.size >= 3) d.append(" Z")
            // The fill comes from fillColorArgb, only for closed walls with at least three
            // vertices. Dashes follow the same rule and floors as the plan SVG.
            val fill = poly.fillColorArgb
            val fillAttr =
                if (fill != null && poly.closed && poly.vertices.size >= 3) {
                    " fill=\"${argbToSvgRgba(fill)}\""
                } else {
                    " fill=\"none\""
                }
            val dash =
                if (poly.strokeDashed && fill == null) {
                    val u = 2.5f * sw
                    val g = 1.8f * sw
                    " stroke-dasharray=\"${u.coerceAtLeast(6f)} ${g.coerceAtLeast(4f)}\""
                } else {
                    ""
                }
            sb.append("<path d=\"").append(d).append("\"").append(fillAttr)
                .append(" stroke=\"").append(stroke).append("\" stroke-width=\"").append(sw)
                .append("\"").append(dash).append("/>\n")
        }
        for (ann in annotations) {
            val ax = worldToScreenX(ann.sM.toFloat(), size, centerS, scalePxPerM, panPx)
            val ay = worldToScreenY(ann.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
            // Profile annotations use the plan annotation kind; a dimension line needs both s2M
            // and z2M.
            if (ann.kind == PlanSketchAnnotationKind.DIMENSION && ann.s2M != null && ann.z2M != null) {
                val bx = worldToScreenX(
                    ann.s2M.toFloat(),
                    size,
                    centerS,
                    scalePxPerM,
                    panPx,
                )
                val by = worldToScreenY(
                    ann.z2M.toFloat(),
                    size,
                    centerZ,
                    scalePxPerM,
                    panPx,
                )
                sb.append("<line x1=\"").append(ax).append("\" y1=\"").append(ay).append("\" x2=\"").append(bx)
                    .append("\" y2=\"").append(by).append("\" stroke=\"#80DEEA\" stroke-width=\"2\"/>\n")
            }
            // Same escaping as the plan SVG, with the ampersand replaced first.
            val label = ann.label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            sb.append("<text x=\"").append(ax + 6f).append("\" y=\"").append(ay - 6f)
                .append("\" fill=\"#E0F7FA\" font-size=\"12\" font-family=\"sans-serif\">").append(label)
                .append("</text>\n")
        }
        sb.append("</svg>\n")
        file.parentFile?.mkdirs()
        file.writeText(sb.toString())
    }

    /**
     * Raster version of writeProfileSvg. It chooses between skeleton and fallback polyline the
     * same way.
     */
    @Suppress("LongParameterList")
    internal fun writeProfilePng(
        file: File,
        widthPx: Int,
        heightPx: Int,
        centerS: Float,
        centerZ: Float,
        scalePxPerM: Float,
        panPx: Offset,
        profile: List<ProfilePoint>,
        walls: List<TopoPolyline>,
        annotations: List<ProfileSketchAnnotation>,
        layers: List<TopoLayer>,
        profileLegs: List<ProfileSzSegment> = emptyList(),
        profileRadials: List<ProfileSzSegment> = emptyList(),
        profileDimensions: List<ProfileWallDimensions> = emptyList(),
        stationMap: Map<String, ProfilePoint> = emptyMap(),
    ) {
        val bm = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bm)
        canvas.drawColor(android.graphics.Color.rgb(22, 22, 24))
        val size = Size(widthPx.toFloat(), heightPx.toFloat())
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        val fillWall = Paint(Paint.ANTI_ALIAS_FLAG)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.rgb(224, 247, 250)
            textSize = 32f
        }
        // The skeleton leaves the shared paints set to its last colours; the wall loop below sets
        // colour and width again for each wall.
        if (stationMap.isNotEmpty() || profileLegs.isNotEmpty() || profileRadials.isNotEmpty()) {
            drawProfileSkeletonPng(
                canvas = canvas,
                size = size,
                stroke = stroke,
                fillWall = fillWall,
                centerS = centerS,
                centerZ = centerZ,
                scalePxPerM = scalePxPerM,
                panPx = panPx,
                profileLegs = profileLegs,
                profileRadials = profileRadials,
                profileDimensions = profileDimensions,
                stationMap = stationMap,
            )
        } else if (profile.size >= 2) {
            // No skeleton data: fall back to a simple polyline through the profile points
            stroke.strokeWidth = 4f
            stroke.color = android.graphics.Color.rgb(79, 195, 247)
            val path = android.graphics.Path()
            val p0 = profile[0]
            path.moveTo(
                worldToScreenX(p0.sM.toFloat(), size, centerS, scalePxPerM, panPx),
                worldToScreenY(p0.zM.toFloat(), size, centerZ, scalePxPerM, panPx),
            )
            for (i in 1 until profile.size) {
                val p = profile[i]
                path.lineTo(
                    worldToScreenX(p.sM.toFloat(), size, centerS, scalePxPerM, panPx),
                    worldToScreenY(p.zM.toFloat(), size, centerZ, scalePxPerM, panPx),
                )
            }
            canvas.drawPath(path, stroke)
            // fillWall is set to FILL and the dot colour here, and each profile point gets an 11
            // px dot.
            fillWall.style = Paint.Style.FILL
            fillWall.color = android.graphics.Color.rgb(255, 202, 40)
            for (p in profile) {
                canvas.drawCircle(
                    worldToScreenX(p.sM.toFloat(), size, centerS, scalePxPerM, panPx),
                    worldToScreenY(p.zM.toFloat(), size, centerZ, scalePxPerM, panPx),
                    11f,
                    fillWall,
                )
            }
        }
        for (poly in walls) {
            if (poly.vertices.size < 2) continue
            // The full ARGB layer colour is used, alpha included, unlike the RGB hex in the SVG;
            // LTGRAY is the fallback when no layer matches.
            stroke.color = poly.layerId?.let { lid ->
                layers.firstOrNull { it.id == lid }?.colorArgb
            } ?: android.graphics.Color.LTGRAY
            // The width is 2..64 px for every wall, with no area case and no 8 px cap.
            stroke.strokeWidth = poly.strokeWidthPx.coerceIn(2f, 64f)
            val path = android.graphics.Path()
            val v0 = poly.vertices[0]
            path.moveTo(
                worldToScreenX(v0.longitude.toFloat(), size, centerS, scalePxPerM, panPx),
                worldToScreenY(v0.latitude.toFloat(), size, centerZ, scalePxPerM, panPx),
            )
            for (i in 1 until poly.vertices.size) {
                val v = poly.vertices[i]
                path.lineTo(
                    worldToScreenX(v.longitude.toFloat(), size, centerS, scalePxPerM, panPx),
                    worldToScreenY(v.latitude.toFloat(), size, centerZ, scalePxPerM, panPx),
                )
            }
            if (poly.closed && poly.vertices.size >= 3) path.close()
            // The fill is drawn only for closed walls with three or more vertices, and always
            // before the outline.
            poly.fillColorArgb?.let { fillArgb ->
                if (poly.closed && poly.vertices.size >= 3) {
                    fillWall.style = Paint.Style.FILL
                    fillWall.color = fillArgb
                    canvas.drawPath(path, fillWall)
                }
            }
            stroke.style = Paint.Style.STROKE
            // Dash intervals are 3× and 2× the width, applied only when the wall has no fill; the
            // effect is cleared after each wall.
            stroke.pathEffect =
                if (poly.strokeDashed && poly.fillColorArgb == null) {
                    val w = stroke.strokeWidth
                    DashPathEffect(floatArrayOf(w * 3f, w * 2f), 0f)
                } else {
                    null
                }
            canvas.drawPath(path, stroke)
            stroke.pathEffect = null
        }
        stroke.strokeWidth = 4f
        stroke.color = android.graphics.Color.rgb(128, 222, 234)
        for (ann in annotations) {
            val ax = worldToScreenX(ann.sM.toFloat(), size, centerS, scalePxPerM, panPx)
            val ay = worldToScreenY(ann.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
            if (ann.kind == PlanSketchAnnotationKind.DIMENSION && ann.s2M != null && ann.z2M != null) {
                val bx = worldToScreenX(
                    ann.s2M.toFloat(),
                    size,
                    centerS,
                    scalePxPerM,
                    panPx,
                )
                val by = worldToScreenY(
                    ann.z2M.toFloat(),
                    size,
                    centerZ,
                    scalePxPerM,
                    panPx,
                )
                canvas.drawLine(ax, ay, bx, by, stroke)
            }
            // The label is drawn as plain text, offset 8 px right and up like the plan PNG.
            canvas.drawText(ann.label, ax + 8f, ay - 8f, text)
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { out ->
            bm.compress(Bitmap.CompressFormat.PNG, 92, out)
        }
    }

    /**
     * Appends the profile skeleton in paint order: legs at width 3, radials at width 2,
     * height/floor dimensions, then a #FFCA28 dot for each station so the dots cover the line
     * ends. Reference stations are not marked differently.
     */
    @Suppress("LongParameterList")
    private fun appendProfileSkeletonSvg(
        sb: StringBuilder,
        size: Size,
        centerS: Float,
        centerZ: Float,
        scalePxPerM: Float,
        panPx: Offset,
        profileLegs: List<ProfileSzSegment>,
        profileRadials: List<ProfileSzSegment>,
        profileDimensions: List<ProfileWallDimensions>,
        stationMap: Map<String, ProfilePoint>,
    ) {
        val legHex = PlanSketchSurveyColors.argbToSvgHex(PlanSketchSurveyColors.legStrokeArgb)
        val radHex = PlanSketchSurveyColors.argbToSvgHex(PlanSketchSurveyColors.radialStrokeArgb)
        for (seg in profileLegs) {
            appendProfileSvgLine(sb, size, centerS, centerZ, scalePxPerM, panPx, seg, legHex, strokeWidth = 3)
        }
        for (seg in profileRadials) {
            appendProfileSvgLine(sb, size, centerS, centerZ, scalePxPerM, panPx, seg, radHex, strokeWidth = 2)
        }
        for (dim in profileDimensions) {
            appendProfileSvgDimension(sb, size, centerS, centerZ, scalePxPerM, panPx, dim)
        }
        for (st in stationMap.values) {
            val sx = worldToScreenX(st.sM.toFloat(), size, centerS, scalePxPerM, panPx)
            val sy = worldToScreenY(st.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
            sb.append("<circle cx=\"").append(sx).append("\" cy=\"").append(sy).append("\" r=\"5\" fill=\"#FFCA28\"/>\n")
        }
    }

    /**
     * Projects both ends of one segment and appends a line in the given colour string and integer
     * width.
     */
    @Suppress("LongParameterList")
    private fun appendProfileSvgLine(
        sb: StringBuilder,
        size: Size,
        centerS: Float,
        centerZ: Float,
        scalePxPerM: Float,
        panPx: Offset,
        seg: ProfileSzSegment,
        strokeColor: String,
        strokeWidth: Int,
    ) {
        val ax = worldToScreenX(seg.s0.toFloat(), size, centerS, scalePxPerM, panPx)
        val ay = worldToScreenY(seg.z0.toFloat(), size, centerZ, scalePxPerM, panPx)
        val bx = worldToScreenX(seg.s1.toFloat(), size, centerS, scalePxPerM, panPx)
        val by = worldToScreenY(seg.z1.toFloat(), size, centerZ, scalePxPerM, panPx)
        sb.append("<line x1=\"").append(ax).append("\" y1=\"").append(ay)
            .append("\" x2=\"").append(bx).append("\" y2=\"").append(by)
            .append("\" stroke=\"").append(strokeColor).append("\" stroke-width=\"").append(strokeWidth)
            .append("\"/>\n")
    }

    /**
     * Draws vertical bars at sMid, with htM going up from zMid and bsM going down; both share one
     * x. Example: zMid 3, htM 2 and bsM 1 cover z 2..5.
     */
    @Suppress("LongParameterList")
    private fun appendProfileSvgDimension(
        sb: StringBuilder,
        size: Size,
        centerS: Float,
        centerZ: Float,
        scalePxPerM: Float,
        panPx: Offset,
        dim: ProfileWallDimensions,
    ) {
        val sx = worldToScreenX(dim.sMid.toFloat(), size, centerS, scalePxPerM, panPx)
        val syMid = worldToScreenY(dim.zMid.toFloat(), size, centerZ, scalePxPerM, panPx)
        dim.htM?.let { ht ->
            val yUp = worldToScreenY((dim.zMid + ht).toFloat(), size, centerZ, scalePxPerM, panPx)
            sb.append("<line x1=\"").append(sx).append("\" y1=\"").append(syMid)
                .append("\" x2=\"").append(sx).append("\" y2=\"").append(yUp)
                .append("\" stroke=\"#80CBC4\" stroke-width=\"").append(2).append("\"/>\n")
        }
        dim.bsM?.let { bs ->
            val yDown = worldToScreenY((dim.zMid - bs).toFloat(), size, centerZ, scalePxPerM, panPx)
            sb.append("<line x1=\"").append(sx).append("\" y1=\"").append(yDown)
                .append("\" x2=\"").append(sx).append("\" y2=\"").append(syMid)
                .append("\" stroke=\"#80CBC4\" stroke-width=\"").append(2).append("\"/>\n")
        }
    }

    /**
     * PNG form of appendProfileSkeletonSvg drawn with the caller's paints. It resets style and
     * path effect first because those paints are shared. On return they are left with the
     * dimension colour and the station fill.
     */
    @Suppress("LongParameterList")
    private fun drawProfileSkeletonPng(
        canvas: Canvas,
        size: Size,
        stroke: Paint,
        fillWall: Paint,
        centerS: Float,
        centerZ: Float,
        scalePxPerM: Float,
        panPx: Offset,
        profileLegs: List<ProfileSzSegment>,
        profileRadials: List<ProfileSzSegment>,
        profileDimensions: List<ProfileWallDimensions>,
        stationMap: Map<String, ProfilePoint>,
    ) {
        stroke.style = Paint.Style.STROKE
        stroke.pathEffect = null
        // Colour and width are set in each iteration, so legs and radials keep their own styles
        // whatever ran before.
        for (seg in profileLegs) {
            stroke.color = PlanSketchSurveyColors.legStrokeArgb
            stroke.strokeWidth = PlanSketchSurveyColors.legStrokePxExport
            drawProfilePngSegment(canvas, size, stroke, centerS, centerZ, scalePxPerM, panPx, seg)
        }
        for (seg in profileRadials) {
            stroke.color = PlanSketchSurveyColors.radialStrokeArgb
            stroke.strokeWidth = PlanSketchSurveyColors.radialStrokePxExport
            drawProfilePngSegment(canvas, size, stroke, centerS, centerZ, scalePxPerM, panPx, seg)
        }
        stroke.color = android.graphics.Color.rgb(128, 203, 196)
        stroke.strokeWidth = 2f
        for (dim in profileDimensions) {
            drawProfilePngDimension(canvas, size, stroke, centerS, centerZ, scalePxPerM, panPx, dim)
        }
        fillWall.style = Paint.Style.FILL
        fillWall.color = android.graphics.Color.rgb(255, 202, 40)
        for (st in stationMap.values) {
            canvas.drawCircle(
                worldToScreenX(st.sM.toFloat(), size, centerS, scalePxPerM, panPx),
                worldToScreenY(st.zM.toFloat(), size, centerZ, scalePxPerM, panPx),
                11f,
                fillWall,
            )
        }
    }

    /**
     * Projects both ends of one segment and draws it with the paint exactly as the caller left it.
     */
    @Suppress("LongParameterList")
    private fun drawProfilePngSegment(
        canvas: Canvas,
        size: Size,
        stroke: Paint,
        centerS: Float,
        centerZ: Float,
        scalePxPerM: Float,
        panPx: Offset,
        seg: ProfileSzSegment,
    ) {
        val ax = worldToScreenX(seg.s0.toFloat(), size, centerS, scalePxPerM, panPx)
        val ay = worldToScreenY(seg.z0.toFloat(), size, centerZ, scalePxPerM, panPx)
        val bx = worldToScreenX(seg.s1.toFloat(), size, centerS, scalePxPerM, panPx)
        val by = worldToScreenY(seg.z1.toFloat(), size, centerZ, scalePxPerM, panPx)
        canvas.drawLine(ax, ay, bx, by, stroke)
    }

    /**
     * Same vertical up/down bars as appendProfileSvgDimension, drawn with the caller's paint.
     */
    @Suppress("LongParameterList")
    private fun drawProfilePngDimension(
        canvas: Canvas,
        size: Size,
        stroke: Paint,
        centerS: Float,
        centerZ: Float,
        scalePxPerM: Float,
        panPx: Offset,
        dim: ProfileWallDimensions,
    ) {
        val sx = worldToScreenX(dim.sMid.toFloat(), size, centerS, scalePxPerM, panPx)
        val syMid = worldToScreenY(dim.zMid.toFloat(), size, centerZ, scalePxPerM, panPx)
        dim.htM?.let { ht ->
            val yUp = worldToScreenY((dim.zMid + ht).toFloat(), size, centerZ, scalePxPerM, panPx)
            canvas.drawLine(sx, syMid, sx, yUp, stroke)
        }
        dim.bsM?.let { bs ->
            val yDown = worldToScreenY((dim.zMid - bs).toFloat(), size, centerZ, scalePxPerM, panPx)
            canvas.drawLine(sx, yDown, sx, syMid, stroke)
        }
    }

}
