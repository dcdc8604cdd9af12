/*
 * Writes a plan-view SVG of a cave survey to a file, in metres, with easting as x and negated
 * northing as y. writePlanSurveySvg first asks computeBounds for the extent of whatever it will
 * draw and pads that into the viewBox. It then adds the survey legs, passage dimensions and
 * stations, the annotations and finally the wall paths to one StringBuilder. Wall lines are the
 * only layer drawn in every mode, and the other inputs count toward the bounds only when wallsOnly
 * is false. All numbers go through formatM, so the markup never depends on the device locale.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.survey.SurveyGeometry
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * SVG: survey + walls; Y = −N (positive N is at the top of the sheet).
 */
object PlanSketchSurveySvg {

    /**
     * Sizes in drawing units, which are metres because the viewBox is in metres. So a station
     * circle is 0.2 m in radius on the sheet at any survey size.
     */
    private const val STATION_R_M = 0.2
    private const val STROKE_LEG_M = 0.08
    private const val STROKE_RADIAL_M = 0.05
    private const val STROKE_WALL_M = 0.15
    private const val STROKE_AREA_M = 0.08
    private const val STROKE_DIM_M = 0.06
    private const val TEXT_SIZE_M = 0.25

    /**
     * The defaults produce a walls-only sheet with a one-metre margin around the drawn extent.
     */
    data class Options(
        val wallsOnly: Boolean = true,
        val paddingM: Double = 1.0,
    )

    /**
     * Extent in survey metres (easting/northing), before the export margin is added. The Y flip is
     * applied later.
     */
    data class Bounds(
        val minE: Double,
        val minN: Double,
        val maxE: Double,
        val maxN: Double,
    ) {
        val widthM: Double get() = maxE - minE
        val heightM: Double get() = maxN - minN
    }

    /**
     * @param stations stations (E/N); in wallsOnly mode the bounds come from the walls only.
     * @param shots used only when !wallsOnly
     * In wallsOnly mode only the wall lines are drawn.
     */
    fun writePlanSurveySvg(
        file: File,
        walls: List<TopoPolyline>,
        stations: List<SurveyStation>,
        shots: List<SurveyShot>,
        annotations: List<PlanSketchAnnotation>,
        layers: List<TopoLayer>,
        options: Options = Options(),
        comments: SurveySvgComments = SurveySvgComments.planForTests(),
    ) {
        // When nothing contributes a finite point, the export fails with "empty_export" and no
        // file is written. For example, wallsOnly with an empty wall list fails this way.
        val bounds = computeBounds(
            walls = walls,
            stations = if (options.wallsOnly) emptyList() else stations,
            shots = if (options.wallsOnly) emptyList() else shots,
            annotations = if (options.wallsOnly) emptyList() else annotations,
            paddingM = options.paddingM,
        ) ?: throw IllegalStateException("empty_export")

        // Example: walls spanning E 0..10 and N 0..5 with pad 1 give viewBox "-1 -6 12 7". The top
        // edge is −(maxN + pad), because north maps to negative y.
        val pad = options.paddingM
        val vbX = bounds.minE - pad
        val vbY = -bounds.maxN - pad
        val vbW = bounds.widthM + 2 * pad
        val vbH = bounds.heightM + 2 * pad

        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.append("<!-- ").append(comments.header)
        if (options.wallsOnly) {
            sb.append(comments.wallsOnly)
        }
        sb.appendLine("-->")
        // Width and height are the viewBox size times 1000 in mm, so the sheet prints at 1:1 with
        // one metre per metre. The 12 × 7 example becomes 12000 mm × 7000 mm.
        sb.appendLine(
            """<svg xmlns="http://www.w3.org/2000/svg" viewBox="${formatM(vbX)} ${formatM(vbY)} ${formatM(vbW)} ${formatM(vbH)}" width="${formatM(vbW * 1000)}mm" height="${formatM(vbH * 1000)}mm">""",
        )
        // Opaque white background covering the whole padded viewBox, drawn before any content.
        sb.appendLine(
            """<rect x="${formatM(vbX)}" y="${formatM(vbY)}" width="${formatM(vbW)}" height="${formatM(vbH)}" fill="#ffffff"/>""",
        )

        if (!options.wallsOnly) {
            appendSurvey(sb, stations, shots)
            appendAnnotations(sb, annotations)
        }

        // Walls are appended last, so they paint over the survey lines and labels.
        appendWalls(sb, walls, layers)

        sb.appendLine("</svg>")
        // Creates any missing parent directories. writeText replaces an existing file.
        file.parentFile?.mkdirs()
        file.writeText(sb.toString())
    }

    internal fun computeBounds(
        walls: List<TopoPolyline>,
        stations: List<SurveyStation>,
        shots: List<SurveyShot>,
        annotations: List<PlanSketchAnnotation>,
        paddingM: Double,
    ): Bounds? {
        var minE = Double.POSITIVE_INFINITY
        var minN = Double.POSITIVE_INFINITY
        var maxE = Double.NEGATIVE_INFINITY
        var maxN = Double.NEGATIVE_INFINITY

        fun add(e: Double, n: Double) {
            minE = min(minE, e)
            minN = min(minN, n)
            maxE = max(maxE, e)
            maxN = max(maxN, n)
        }

        for (wl in walls) {
            for (v in wl.vertices) {
                // Wall vertices store easting in longitude and northing in latitude. They are read
                // as metres in the same frame as the stations.
                add(v.longitude, v.latitude)
            }
        }
        for (s in stations) {
            add(s.eastingM, s.northingM)
        }
        // A shot whose from-station is unknown adds nothing. A leg whose to-station is unknown
        // still adds its from-station before continue.
        val byId = stations.associateBy { it.id }
        for (shot in shots) {
            val fromSt = byId[shot.fromStationId] ?: continue
            add(fromSt.eastingM, fromSt.northingM)
            if (shot.toStationId != null) {
                val toSt = byId[shot.toStationId] ?: continue
                add(toSt.eastingM, toSt.northingM)
            } else {
                // A shot with no to-station is a radial shot. Its end is the from-station offset
                // by the plan components (first = ΔE, second = ΔN) of its length, azimuth and
                // clino.
                val d = SurveyGeometry.deltaEastingNorthingAltitude(shot.lengthM, shot.azimuthDeg, shot.clinoDeg)
                add(fromSt.eastingM + d.first, fromSt.northingM + d.second)
            }
        }
        // Each left/right dimension adds its midpoint and the tips it has. The left tip is at mid
        // + leftUnit × lgM, and the right tip at mid − leftUnit × ldM.
        for (pl in surveyPlanLeftRightDimensions(stations, shots)) {
            add(pl.midE, pl.midN)
            pl.lgM?.let { d ->
                add(pl.midE + pl.leftUnitE * d, pl.midN + pl.leftUnitN * d)
            }
            pl.ldM?.let { d ->
                add(pl.midE - pl.leftUnitE * d, pl.midN - pl.leftUnitN * d)
            }
        }
        for (an in annotations) {
            add(an.eastM, an.northM)
            if (an.east2M != null && an.north2M != null) {
                add(an.east2M, an.north2M)
            }
        }
        return if (!minE.isFinite()) null else {
            // If an axis has zero span, for example a single point or a straight north–south wall,
            // it is widened by paddingM on each side. The export then adds its own margin on top
            // of that.
            if (maxE - minE < 1e-6) {
                minE -= paddingM
                maxE += paddingM
            }
            if (maxN - minN < 1e-6) {
                minN -= paddingM
                maxN += paddingM
            }
            Bounds(minE, minN, maxE, maxN)
        }
    }

    /**
     * Locale.US keeps '.' as the decimal separator, which SVG requires. Four decimals give 0.1 mm
     * resolution.
     */
    internal fun formatM(v: Double): String = String.format(Locale.US, "%.4f", v)

    /** SVG Y points down: north at the top ⇒ `y = −northingM`. */
    internal fun svgY(northM: Double): Double = -northM

    private fun appendSurvey(sb: StringBuilder, stations: List<SurveyStation>, shots: List<SurveyShot>) {
        val byId = stations.associateBy { it.id }
        for (shot in shots) {
            val from = byId[shot.fromStationId] ?: continue
            val ex = from.eastingM
            val ny = svgY(from.northingM)
            // A leg whose to-station is missing is skipped entirely, because continue here leaves
            // the shot loop before any line is written.
            val (tx, ty) = if (shot.toStationId != null) {
                val to = byId[shot.toStationId] ?: continue
                to.eastingM to svgY(to.northingM)
            } else {
                val d = SurveyGeometry.deltaEastingNorthingAltitude(shot.lengthM, shot.azimuthDeg, shot.clinoDeg)
                from.eastingM + d.first to svgY(from.northingM + d.second)
            }
            // Legs and radial shots differ in both colour and width: legs are 0.08 m wide and
            // radials 0.05 m.
            val stroke = if (shot.toStationId != null) PlanSketchSurveyColors.argbToSvgHex(PlanSketchSurveyColors.legStrokeArgb) else PlanSketchSurveyColors.argbToSvgHex(PlanSketchSurveyColors.radialStrokeArgb)
            val sw = if (shot.toStationId != null) STROKE_LEG_M else STROKE_RADIAL_M
            sb.appendLine(
                """<line x1="${formatM(ex)}" y1="${formatM(ny)}" x2="${formatM(tx)}" y2="${formatM(ty)}" stroke="$stroke" stroke-width="${formatM(sw)}"/>""",
            )
        }
        // The same dimension geometry as in computeBounds, drawn as one or two lines out from the
        // midpoint.
        for (pl in surveyPlanLeftRightDimensions(stations, shots)) {
            val mx = pl.midE
            val my = svgY(pl.midN)
            val sw = formatM(STROKE_DIM_M)
            pl.lgM?.let { d ->
                val ex = pl.midE + pl.leftUnitE * d
                val ey = svgY(pl.midN + pl.leftUnitN * d)
                sb.appendLine(
                    """<line x1="${formatM(mx)}" y1="${formatM(my)}" x2="${formatM(ex)}" y2="${formatM(ey)}" stroke="#80CBC4" stroke-width="$sw"/>""",
                )
            }
            pl.ldM?.let { d ->
                val ex = pl.midE - pl.leftUnitE * d
                val ey = svgY(pl.midN - pl.leftUnitN * d)
                sb.appendLine(
                    """<line x1="${formatM(mx)}" y1="${formatM(my)}" x2="${formatM(ex)}" y2="${formatM(ey)}" stroke="#80CBC4" stroke-width="$sw"/>""",
                )
            }
        }
        // Stations are drawn after the lines, so the circles cover the line ends. Reference
        // stations are filled yellow and the others grey.
        for (s in stations) {
            val cx = s.eastingM
            val cy = svgY(s.northingM)
            val fill = if (s.isReference) "#FFCA28" else "#E0E0E0"
            sb.appendLine(
                """<circle cx="${formatM(cx)}" cy="${formatM(cy)}" r="${formatM(STATION_R_M)}" fill="$fill"/>""",
            )
        }
    }

    private fun appendAnnotations(sb: StringBuilder, annotations: List<PlanSketchAnnotation>) {
        for (an in annotations) {
            val cx = an.eastM
            val cy = svgY(an.northM)
            val e2 = an.east2M
            val n2 = an.north2M
            // A connecting line is drawn only for DIMENSION annotations that have both second
            // coordinates. The label is written for every annotation.
            if (an.kind == PlanSketchAnnotationKind.DIMENSION && e2 != null && n2 != null) {
                sb.appendLine(
                    """<line x1="${formatM(cx)}" y1="${formatM(cy)}" x2="${formatM(e2)}" y2="${formatM(svgY(n2))}" stroke="#80DEEA" stroke-width="${formatM(STROKE_DIM_M)}"/>""",
                )
            }
            // '&' is escaped first, so the entities created for '<' and '>' are not escaped again.
            val safe = an.label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // The label starts 0.15 m east and 0.15 m north of its anchor, because subtracting
            // from y moves it up.
            sb.appendLine(
                """<text x="${formatM(cx + STROKE_WALL_M)}" y="${formatM(cy - STROKE_WALL_M)}" fill="#37474F" font-size="${formatM(TEXT_SIZE_M)}" font-family="sans-serif">$safe</text>""",
            )
        }
    }

    private fun appendWalls(sb: StringBuilder, walls: List<TopoPolyline>, layers: List<TopoLayer>) {
        for (wl in walls) {
            // A path needs at least two vertices, so walls with 0 or 1 vertex are not drawn, even
            // though computeBounds counted them.
            if (wl.vertices.size < 2) continue
            // When a wall has no layer, or its layer id is not in the list, null is passed. The
            // stroke colour is then chosen without a layer colour.
            val layerArgb = wl.layerId?.let { id ->
                layers.find { it.id == id }?.colorArgb
            }
            val strokeArgb = PlanSketchSurveyColors.wallStrokeArgb(wl, layerArgb)
            val stroke = PlanSketchSurveyColors.argbToSvgHex(strokeArgb)
            val area = PlanSketchSurveyColors.isAreaPolyline(wl)
            val sw = if (area) STROKE_AREA_M else STROKE_WALL_M
            val d = StringBuilder()
            val first = wl.vertices[0]
            d.append('M').append(formatM(first.longitude)).append(',').append(formatM(svgY(first.latitude)))
            for (k in 1 until wl.vertices.size) {
                val v = wl.vertices[k]
                d.append('L').append(formatM(v.longitude)).append(',').append(formatM(svgY(v.latitude)))
            }
            // A closed polyline of three or more vertices closes back to its first vertex, and is
            // filled as in the preview when it has a fill.
            val closed = wl.closed && wl.vertices.size >= 3
            if (closed) d.append('Z')
            // A fill is used only for closed paths. An open polyline, or a wall with no fill
            // colour, gets "none".
            val fill = PlanSketchSurveyColors.wallFillArgb(wl)?.takeIf { closed }?.let(::argbToSvgRgba) ?: "none"
            // The dash pattern scales with stroke width. For example, a 0.15 m wall gives 0.45 m
            // dashes with 0.30 m gaps.
            val dash = if (wl.strokeDashed) """ stroke-dasharray="${formatM(sw * 3)} ${formatM(sw * 2)}"""" else ""
            sb.appendLine(
                """<path d="$d" fill="$fill" stroke="$stroke" stroke-width="${formatM(sw)}" stroke-linecap="round" stroke-linejoin="round"$dash/>""",
            )
        }
    }
}
