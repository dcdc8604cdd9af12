/*
 * Builds the profile SVG as one string and writes it to a file. computeBounds finds the extent of
 * all vertices, writeProfileSurveySvg turns it into a padded viewBox with a white background rect,
 * and appendWalls adds one path per polyline that has at least two vertices. Each vertex's
 * longitude is used as the horizontal distance and its latitude as the altitude.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Survey SVG export of the profile in metres: X = horizontal distance along the axis, Y = altitude Z.
 *
 * SVG Y = −Z so the floor stays at the bottom (vertices are in metres, as in the plan).
 */
object ProfileSketchSurveySvg {

    data class Bounds(
        val minS: Double,
        val minZ: Double,
        val maxS: Double,
        val maxZ: Double,
    ) {
        val widthM: Double get() = maxS - minS
        val heightM: Double get() = maxZ - minZ
    }

    data class Options(
        val wallsOnly: Boolean = true,
        val paddingM: Double = 1.0,
    )

    fun writeProfileSurveySvg(
        file: File,
        walls: List<TopoPolyline>,
        layers: List<TopoLayer>,
        options: Options = Options(),
        comments: SurveySvgComments = SurveySvgComments.profileForTests(),
    ) {
        /**
         * Empty walls, or walls with no vertices, give null bounds and the error message
         * empty_export.
         */
        val bounds = computeBounds(walls, options.paddingM)
            ?: error("empty_export")

        val padding = options.paddingM
        val viewMinX = bounds.minS - padding
        /**
         * Since Y is flipped, the top edge of the view is the negated highest altitude. Example: Z
         * from 2 to 5 with 1 m padding gives viewMinY -6 and viewH 5.
         */
        val viewMinY = -bounds.maxZ - padding
        val viewW = bounds.widthM + 2.0 * padding
        val viewH = bounds.heightM + 2.0 * padding

        val sb = StringBuilder()
        sb.appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        sb.append("<!-- ").append(comments.header)
        if (options.wallsOnly) {
            sb.append(comments.wallsOnly)
        }
        sb.appendLine("-->")
        sb.append("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="""")
        sb.append(formatM(viewMinX)).append(' ')
        sb.append(formatM(viewMinY)).append(' ')
        sb.append(formatM(viewW)).append(' ')
        sb.append(formatM(viewH))
        sb.append("""" width="""")
        /**
         * One SVG unit is one metre, so width and height in millimetres are the view size times
         * 1000, e.g. 5 m becomes 5000.0000mm.
         */
        sb.append(formatM(viewW * 1000.0)).append("mm\" height=\"")
        sb.append(formatM(viewH * 1000.0)).append("mm\">")
        sb.appendLine()
        sb.append("""<rect x="""").append(formatM(viewMinX)).append("\" y=\"")
        sb.append(formatM(viewMinY)).append("\" width=\"").append(formatM(viewW))
        sb.append("\" height=\"").append(formatM(viewH))
        sb.appendLine("\" fill=\"#ffffff\"/>")

        appendWalls(sb, walls, layers)

        sb.appendLine("</svg>")

        file.parentFile?.mkdirs()
        file.writeText(sb.toString())
    }

    /**
     * paddingM is used here only to widen a degenerate axis; the writer adds the padding again
     * around the view.
     */
    internal fun computeBounds(walls: List<TopoPolyline>, paddingM: Double): Bounds? {
        var minS = Double.POSITIVE_INFINITY
        var minZ = Double.POSITIVE_INFINITY
        var maxS = Double.NEGATIVE_INFINITY
        var maxZ = Double.NEGATIVE_INFINITY

        fun expand(s: Double, z: Double) {
            minS = min(minS, s)
            minZ = min(minZ, z)
            maxS = max(maxS, s)
            maxZ = max(maxZ, z)
        }

        for (pl in walls) {
            for (v in pl.vertices) {
                expand(v.longitude, v.latitude)
            }
        }

        // An infinite minimum means no vertex was seen.
        if (!minS.isFinite()) return null
        // A flat or single-point extent is widened by paddingM on each side so the width or height
        // never stays zero; e.g. all S at 3 with padding 1 gives 2 to 4.
        if (maxS - minS < 1e-6) {
            minS -= paddingM
            maxS += paddingM
        }
        if (maxZ - minZ < 1e-6) {
            minZ -= paddingM
            maxZ += paddingM
        }
        return Bounds(minS, minZ, maxS, maxZ)
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, as SVG numbers
     * require.
     */
    internal fun formatM(v: Double): String = String.format(Locale.US, "%.4f", v)

    internal fun svgY(zM: Double): Double = -zM

    private fun appendWalls(sb: StringBuilder, walls: List<TopoPolyline>, layers: List<TopoLayer>) {
        for (pl in walls) {
            // A path needs at least one segment, so single-vertex polylines are skipped.
            if (pl.vertices.size < 2) continue
            // A layer id with no matching layer leaves layerColor null for wallStrokeArgb.
            val layerColor = pl.layerId?.let { id -> layers.firstOrNull { it.id == id }?.colorArgb }
            val stroke = PlanSketchSurveyColors.argbToSvgHex(
                PlanSketchSurveyColors.wallStrokeArgb(pl, layerColor),
            )
            // Stroke widths are in metres, the same units as the viewBox.
            val sw = if (PlanSketchSurveyColors.isAreaPolyline(pl)) STROKE_AREA_M else STROKE_WALL_M
            val d = buildString {
                val first = pl.vertices[0]
                append('M').append(formatM(first.longitude)).append(',').append(formatM(svgY(first.latitude)))
                for (i in 1 until pl.vertices.size) {
                    val v = pl.vertices[i]
                    append('L').append(formatM(v.longitude)).append(',').append(formatM(svgY(v.latitude)))
                }
                // A closed polyline of three or more vertices closes back to its first vertex.
                if (pl.closed && pl.vertices.size >= 3) append('Z')
            }
            // Filled as in the preview when closed with a fill.
            val fill = PlanSketchSurveyColors.wallFillArgb(pl)
                ?.takeIf { pl.closed && pl.vertices.size >= 3 }?.let(::argbToSvgRgba) ?: "none"
            // Dash and gap scale with the stroke width: for a 0.15 m wall, 0.4500 on and 0.3000
            // off.
            val dash = if (pl.strokeDashed) {
                """ stroke-dasharray="${formatM(sw * 3.0)} ${formatM(sw * 2.0)}""""
            } else {
                ""
            }
            sb.append("""<path d="""").append(d)
            sb.append("\" fill=\"").append(fill).append("\" stroke=\"").append(stroke)
            sb.append("\" stroke-width=\"").append(formatM(sw))
            sb.append("\" stroke-linecap=\"round\" stroke-linejoin=\"round\"")
            sb.append(dash)
            sb.appendLine("/>")
        }
    }

    private const val STROKE_WALL_M = 0.15
    private const val STROKE_AREA_M = 0.08
}
