/*
 * Keeps the fixed survey colours in two forms: Compose Colors for drawing and ARGB ints for SVG
 * export. It also picks stroke and fill colours for each wall polyline. Area polylines use the
 * pink area colours. Other polylines use the layer colour, or grey when there is none.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.dalnetec.data.TopoPolyline

/** Fixed survey colours, the same in the preview and in the exported SVG. */
internal object PlanSketchSurveyColors {
    val leg = Color(0xFFE53935)
    val radial = Color(0xFFF48FB1)
    val areaStroke = Color(0xFFEC407A)
    val areaFill = Color(0x55F48FB1)

    const val legStrokeArgb = 0xFFE53935.toInt()
    const val radialStrokeArgb = 0xFFF48FB1.toInt()
    const val areaStrokeArgb = 0xFFEC407A.toInt()
    /**
     * This literal fits in Int as written, so it needs no toInt; its 0x55 alpha makes the fill
     * translucent.
     */
    const val areaFillArgb = 0x55F48FB1

    const val legStrokePxExport = 3f
    const val radialStrokePxExport = 2f

    val legStrokeDp = 2.dp
    val radialStrokeDp = 1.25.dp

    /**
     * A polyline counts as an area by its exact name or by having any fill colour.
     */
    fun isAreaPolyline(poly: TopoPolyline): Boolean =
        poly.name == "Aire plan" || poly.fillColorArgb != null

    fun wallStrokeColor(poly: TopoPolyline, layerColorArgb: Int?): Color =
        when {
            isAreaPolyline(poly) -> areaStroke
            else -> Color(layerColorArgb ?: 0xFFB0BEC5.toInt())
        }

    fun wallFillColor(poly: TopoPolyline): Color? =
        when {
            isAreaPolyline(poly) -> areaFill
            poly.fillColorArgb != null -> Color(poly.fillColorArgb!!)
            else -> null
        }

    fun wallStrokeArgb(poly: TopoPolyline, layerColorArgb: Int?): Int =
        when {
            isAreaPolyline(poly) -> areaStrokeArgb
            else -> layerColorArgb ?: 0xFFB0BEC5.toInt()
        }

    fun wallFillArgb(poly: TopoPolyline): Int? =
        when {
            isAreaPolyline(poly) -> areaFillArgb
            poly.fillColorArgb != null -> poly.fillColorArgb
            else -> null
        }

    fun argbToSvgHex(argb: Int): String {
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // Alpha is not encoded, so 0x55F48FB1 becomes "#f48fb1".
        return "#%02x%02x%02x".format(r, g, b)
    }
}
