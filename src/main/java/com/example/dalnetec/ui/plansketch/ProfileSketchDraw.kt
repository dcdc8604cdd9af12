/*
 * Draws a cave-survey profile (a side view whose horizontal axis is s and vertical axis is z) onto
 * a Compose DrawScope, and exports the same view to an SVG or PNG file. Each drawing helper takes
 * the same centerS, centerZ, scalePxPerM and panPx values and converts world metres to pixels
 * through worldToScreenX/Y, so every layer lines up. The canvas is expected to call the grid,
 * walls, skeleton and labels as separate passes. runProfileSketchExport hands those same view
 * values to PlanSketchExport so that the exported file matches the screen.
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
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.ProfileSketchAnnotation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames
import java.io.File
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

val ProfileSketchGridColor = Color.White.copy(alpha = 0.08f)

val ProfileDimensionDrawColor = Color(0xFF80CBC4)

val PlanDimensionDrawColor = ProfileDimensionDrawColor

val ProfileSketchCanvasBg = Color(0xFF161618)

/**
 * All six fill colours share the same leading alpha byte, so each fill is equally translucent and
 * lines beneath it stay visible.
 */
val ProfileAreaFillArgb = listOf(
  0x55FFC107.toInt(),
  0x552196F3.toInt(),
  0x55E53935.toInt(),
  0x554CAF50.toInt(),
  0x559C27B0.toInt(),
  0x55B0BEC5.toInt(),
)

fun DrawScope.drawProfileSketchSkeleton(
  showSkeleton: Boolean,
  profileLegs: List<ProfileSzSegment>,
  profileRadials: List<ProfileSzSegment>,
  profileDimensions: List<ProfileWallDimensions>,
  stationMap: Map<String, ProfilePoint>,
  size: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
) {
  // When the skeleton is hidden, nothing is drawn: no legs, radials, wall dimensions or station
  // dots.
  if (!showSkeleton) return
  for (seg in profileLegs) {
    drawProfileSzSegment(
      seg,
      PlanSketchSurveyColors.leg,
      PlanSketchSurveyColors.legStrokeDp.toPx(),
      size,
      centerS,
      centerZ,
      scalePxPerM,
      panPx,
    )
  }
  for (seg in profileRadials) {
    drawProfileSzSegment(
      seg,
      PlanSketchSurveyColors.radial,
      PlanSketchSurveyColors.radialStrokeDp.toPx(),
      size,
      centerS,
      centerZ,
      scalePxPerM,
      panPx,
    )
  }
  for (dim in profileDimensions) {
    drawProfileSketchWallDimension(dim, size, centerS, centerZ, scalePxPerM, panPx)
  }
  // Stations come last in this function, so their dots paint over the legs, radials and dimension
  // lines drawn before them.
  for (pt in stationMap.values) {
    val c = Color(0xFFFFCA28)
    val r = 5.dp.toPx()
    drawCircle(
      color = c,
      radius = r,
      center = Offset(
        worldToScreenX(pt.sM.toFloat(), size, centerS, scalePxPerM, panPx),
        worldToScreenY(pt.zM.toFloat(), size, centerZ, scalePxPerM, panPx),
      ),
    )
  }
}

fun DrawScope.drawProfileStationLabels(
  stationMap: Map<String, ProfilePoint>,
  size: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
) {
  // An empty map returns before a Paint is allocated.
  if (stationMap.isEmpty()) return
  val paint = Paint().apply {
    isAntiAlias = true
    color = android.graphics.Color.argb(245, 255, 255, 255)
    // The text size is set in raw pixels, not dp, because the native Paint takes pixels.
    textSize = 26f
  }
  drawContext.canvas.nativeCanvas.run {
    for (pt in stationMap.values) {
      val px = worldToScreenX(pt.sM.toFloat(), size, centerS, scalePxPerM, panPx)
      val pz = worldToScreenY(pt.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
      // The label is placed 8 px right of the station and 8 px up, because y grows downward on the
      // Android canvas, so the text does not cover the station dot.
      drawText(pt.stationCode, px + 8f, pz - 8f, paint)
    }
  }
}

/**
 * Projects both ends of one s/z segment to the screen and joins them with a straight line in the
 * given colour and width.
 */
private fun DrawScope.drawProfileSzSegment(
  seg: ProfileSzSegment,
  color: Color,
  strokeWidthPx: Float,
  size: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
) {
  val a = Offset(
    worldToScreenX(seg.s0.toFloat(), size, centerS, scalePxPerM, panPx),
    worldToScreenY(seg.z0.toFloat(), size, centerZ, scalePxPerM, panPx),
  )
  val b = Offset(
    worldToScreenX(seg.s1.toFloat(), size, centerS, scalePxPerM, panPx),
    worldToScreenY(seg.z1.toFloat(), size, centerZ, scalePxPerM, panPx),
  )
  drawLine(color = color, start = a, end = b, strokeWidth = strokeWidthPx)
}

/**
 * Draws a wall-height line upward from the segment midpoint and a second line downward from it.
 * Each part is drawn only when its value is non-null. For example, with zMid = 10, htM = 2 and bsM
 * = 1, the lines run from z = 10 to 12 and from z = 9 to 10, both at the same screen x.
 */
private fun DrawScope.drawProfileSketchWallDimension(
  dim: ProfileWallDimensions,
  size: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
) {
  val px = worldToScreenX(dim.sMid.toFloat(), size, centerS, scalePxPerM, panPx)
  val pz = worldToScreenY(dim.zMid.toFloat(), size, centerZ, scalePxPerM, panPx)
  val stroke = 2.dp.toPx()
  dim.htM?.let { h ->
    val pzHeightTop = worldToScreenY(
      (dim.zMid + h).toFloat(),
      size,
      centerZ,
      scalePxPerM,
      panPx,
    )
    drawLine(
      color = ProfileDimensionDrawColor,
      start = Offset(px, pz),
      end = Offset(px, pzHeightTop),
      strokeWidth = stroke,
    )
  }
  dim.bsM?.let { b ->
    val pzBackDown = worldToScreenY(
      (dim.zMid - b).toFloat(),
      size,
      centerZ,
      scalePxPerM,
      panPx,
    )
    drawLine(
      color = ProfileDimensionDrawColor,
      start = Offset(px, pzBackDown),
      end = Offset(px, pz),
      strokeWidth = stroke,
    )
  }
}

fun DrawScope.drawProfileSketchAnnotations(
  annotations: List<ProfileSketchAnnotation>,
  size: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
) {
  val paint = Paint().apply {
    isAntiAlias = true
    color = android.graphics.Color.argb(230, 200, 245, 255)
    textSize = 28f
  }
  drawContext.canvas.nativeCanvas.run {
    for (a in annotations) {
      val px = worldToScreenX(a.sM.toFloat(), size, centerS, scalePxPerM, panPx)
      val pz = worldToScreenY(a.zM.toFloat(), size, centerZ, scalePxPerM, panPx)
      // Only DIMENSION annotations get a line, and only when both s2M and z2M are set. The label
      // below is drawn for every annotation, whatever its kind.
      if (a.kind == PlanSketchAnnotationKind.DIMENSION) {
        val s2 = a.s2M
        val z2 = a.z2M
        if (s2 != null && z2 != null) {
          val x2 = worldToScreenX(s2.toFloat(), size, centerS, scalePxPerM, panPx)
          val y2 = worldToScreenY(z2.toFloat(), size, centerZ, scalePxPerM, panPx)
          drawLine(
            color = Color(0xFF80DEEA),
            start = Offset(px, pz),
            end = Offset(x2, y2),
            strokeWidth = 2.dp.toPx(),
          )
        }
      }
      drawText(a.label, px + 6f, pz - 6f, paint)
    }
  }
}

fun DrawScope.drawProfileSketchGrid(
  size: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
  stepM: Float,
) {
  // All four screen corners are converted back to world s/z. Taking the min and max over all four
  // gives the visible world range even if the transform flips either axis.
  val o = screenToWorldEn(Offset.Zero, size, centerS, centerZ, scalePxPerM, panPx)
  val br = screenToWorldEn(
    Offset(size.width, size.height),
    size,
    centerS,
    centerZ,
    scalePxPerM,
    panPx,
  )
  val tr = screenToWorldEn(Offset(size.width, 0f), size, centerS, centerZ, scalePxPerM, panPx)
  val bl = screenToWorldEn(Offset(0f, size.height), size, centerS, centerZ, scalePxPerM, panPx)
  val minS = min(min(o.first, br.first), min(tr.first, bl.first))
  val maxS = max(max(o.first, br.first), max(tr.first, bl.first))
  val minZ = min(min(o.second, br.second), min(tr.second, bl.second))
  val maxZ = max(max(o.second, br.second), max(tr.second, bl.second))
  // Small tolerance so the last grid line is not lost to float rounding.
  val eps = stepM * 0.01f
  // floor snaps the first line to a multiple of stepM. For example, minS = 3.7 with stepM = 1
  // starts at 3.0, just left of the view, so there is no gap at the edge.
  var x = floor(minS / stepM) * stepM
  while (x <= maxS + eps) {
    val px = worldToScreenX(x, size, centerS, scalePxPerM, panPx)
    // Vertical lines span exactly the visible z range. min/max orders the endpoints whatever the y
    // direction is.
    val pyTop = worldToScreenY(maxZ, size, centerZ, scalePxPerM, panPx)
    val pyBottom = worldToScreenY(minZ, size, centerZ, scalePxPerM, panPx)
    drawLine(
      color = ProfileSketchGridColor,
      start = Offset(px, min(pyTop, pyBottom)),
      end = Offset(px, max(pyTop, pyBottom)),
      strokeWidth = 1.dp.toPx(),
    )
    x += stepM
  }
  var y = floor(minZ / stepM) * stepM
  while (y <= maxZ + eps) {
    val py = worldToScreenY(y, size, centerZ, scalePxPerM, panPx)
    val pxLeft = worldToScreenX(minS, size, centerS, scalePxPerM, panPx)
    val pxRight = worldToScreenX(maxS, size, centerS, scalePxPerM, panPx)
    drawLine(
      color = ProfileSketchGridColor,
      start = Offset(min(pxLeft, pxRight), py),
      end = Offset(max(pxLeft, pxRight), py),
      strokeWidth = 1.dp.toPx(),
    )
    y += stepM
  }
}

fun DrawScope.drawProfileSketchPolyline(
  poly: TopoPolyline,
  color: Color,
  size: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
) {
  // The vertex longitude is used as s and the latitude as z. Fewer than two vertices cannot form a
  // line, so nothing is drawn.
  val v = poly.vertices
  if (v.size < 2) return
  val path = Path().apply {
    val v0 = v[0]
    moveTo(
      worldToScreenX(v0.longitude.toFloat(), size, centerS, scalePxPerM, panPx),
      worldToScreenY(v0.latitude.toFloat(), size, centerZ, scalePxPerM, panPx),
    )
    for (i in 1 until v.size) {
      val vi = v[i]
      lineTo(
        worldToScreenX(vi.longitude.toFloat(), size, centerS, scalePxPerM, panPx),
        worldToScreenY(vi.latitude.toFloat(), size, centerZ, scalePxPerM, panPx),
      )
    }
    // The path is closed only when the polyline is marked closed and has at least three vertices,
    // so it can enclose an area.
    if (poly.closed && v.size >= 3) close()
  }
  // The fill needs the same closed, three-vertex condition. It is drawn before the stroke, so the
  // outline stays on top.
  poly.fillColorArgb?.let { fill ->
    if (poly.closed && v.size >= 3) {
      drawPath(path, color = Color(fill))
    }
  }
  val sw = poly.strokeWidthPx.coerceIn(1f, 64f)
  // Dashing applies only to unfilled lines. The gaps scale with the width: sw = 1 gives 6 px on
  // and 4 px off (the floors), and sw = 4 gives 12 px on and 8 px off.
  val dash = if (poly.strokeDashed && poly.fillColorArgb == null) {
    PathEffect.dashPathEffect(
      floatArrayOf((sw * 3f).coerceAtLeast(6f), (sw * 2f).coerceAtLeast(4f)),
      0f,
    )
  } else {
    null
  }
  drawPath(
    path,
    color = color,
    style = Stroke(width = sw, pathEffect = dash),
  )
}

fun DrawScope.drawProfileSketchWalls(
  walls: List<TopoPolyline>,
  layers: List<TopoLayer>,
  size: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
) {
  // If two layers share an id, associate keeps the last one's colour.
  val layerColorById = layers.associate { it.id to it.colorArgb }
  for (poly in walls) {
    // A wall with no layerId, or one whose id matches no layer, passes null as the layer colour to
    // wallStrokeColor.
    val color = PlanSketchSurveyColors.wallStrokeColor(poly, poly.layerId?.let { layerColorById[it] })
    drawProfileSketchPolyline(poly, color, size, centerS, centerZ, scalePxPerM, panPx)
  }
}

fun runProfileSketchExport(
  context: Context,
  resources: Resources,
  svg: Boolean,
  canvasSize: Size,
  centerS: Float,
  centerZ: Float,
  scalePxPerM: Float,
  panPx: Offset,
  stationMap: Map<String, ProfilePoint>,
  profileLegs: List<ProfileSzSegment>,
  profileRadials: List<ProfileSzSegment>,
  profileDimensions: List<ProfileWallDimensions>,
  walls: List<TopoPolyline>,
  annotations: List<ProfileSketchAnnotation>,
  layers: List<TopoLayer>,
) {
  // A canvas under 16 px on either side shows a toast and writes no file.
  if (canvasSize.width < 16f || canvasSize.height < 16f) {
    Toast.makeText(context, resources.getString(R.string.plan_sketch_export_too_small), Toast.LENGTH_SHORT).show()
    return
  }
  val stations = stationMap.values.toList()
  // The current project's name is used as the public folder name. It is null when no project in
  // the list matches the current id.
  val projectNameFolder = AppContainer.projectRepository.projects.value
    .firstOrNull { it.id == AppContainer.projectRepository.currentProjectId.value }
    ?.name
  // The file is first written to a cache subfolder, then published by PublicExportStorage, which
  // returns the URI shown to the user.
  val dir = File(context.cacheDir, "export_cache").apply { mkdirs() }
  try {
    if (svg) {
      val baseName = ExportFileNames.exportFileName("coupe", "svg")
      val out = File(dir, baseName)
      PlanSketchExport.writeProfileSvg(
        out,
        canvasSize.width,
        canvasSize.height,
        centerS,
        centerZ,
        scalePxPerM,
        panPx,
        stations,
        walls,
        annotations,
        layers,
        profileLegs,
        profileRadials,
        profileDimensions,
        stationMap,
      )
      val publicUri = PublicExportStorage.publishFile(context, out, baseName, "image/svg+xml", projectNameFolder)
      Toast.makeText(
        context,
        resources.getString(R.string.plan_sketch_export_done, publicUri),
        Toast.LENGTH_LONG,
      ).show()
    } else {
      val baseName = ExportFileNames.exportFileName("coupe", "png")
      val out = File(dir, baseName)
      PlanSketchExport.writeProfilePng(
        out,
        canvasSize.width.toInt().coerceAtLeast(1),
        canvasSize.height.toInt().coerceAtLeast(1),
        centerS,
        centerZ,
        scalePxPerM,
        panPx,
        stations,
        walls,
        annotations,
        layers,
        profileLegs,
        profileRadials,
        profileDimensions,
        stationMap,
      )
      val publicUri = PublicExportStorage.publishFile(context, out, baseName, "image/png", projectNameFolder)
      Toast.makeText(
        context,
        resources.getString(R.string.plan_sketch_export_done, publicUri),
        Toast.LENGTH_LONG,
      ).show()
    }
  } catch (e: Exception) {
    // Any failure from writing or publishing ends up here. The exception message is shown, or the
    // literal "export" when the message is null.
    Toast.makeText(context, e.message ?: "export", Toast.LENGTH_LONG).show()
  }
}
