/*
 * Draws an unrolled survey profile on a canvas that can be panned and zoomed, with distance along
 * the path across and elevation up. Station positions, legs, radials and wall dimensions come from
 * the stations and shots and are remembered per input. Once per data set, after the canvas has a
 * size, a viewport is fitted to them. The fit effect and the gesture handler both write the shared
 * centre, scale and pan, and each draw pass reads them. The canvas paints grid, skeleton, walls
 * and then labels, so later layers cover earlier ones.
 */
package com.example.dalnetec.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.ui.plansketch.PlanBounds
import com.example.dalnetec.ui.plansketch.PlanDisplayLayerMode
import com.example.dalnetec.ui.plansketch.PlanSketchSurveyColors
import com.example.dalnetec.ui.plansketch.drawProfileSketchSkeleton
import com.example.dalnetec.ui.plansketch.drawProfileStationLabels
import com.example.dalnetec.ui.plansketch.pickGridStepM
import com.example.dalnetec.ui.plansketch.planViewportForBounds
import com.example.dalnetec.ui.plansketch.profileSkeletonBounds
import com.example.dalnetec.ui.plansketch.profileSketchContentBounds
import com.example.dalnetec.ui.plansketch.showsSkeleton
import com.example.dalnetec.ui.plansketch.showsWalls
import com.example.dalnetec.ui.plansketch.surveyProfileLegSegments
import com.example.dalnetec.ui.plansketch.surveyProfileRadialSegments
import com.example.dalnetec.ui.plansketch.surveyProfileStationMap
import com.example.dalnetec.ui.plansketch.surveyProfileWallDimensions
import com.example.dalnetec.ui.plansketch.worldToScreenX
import com.example.dalnetec.ui.plansketch.worldToScreenY

private val SurveyProfileLine = Color(0xFF4FC3F7)

private val GridColor = Color.White.copy(alpha = 0.08f)
private val CanvasBg = Color(0xFF161618)

/**
 * Main map "developed profile (unrolled)", projected along the survey line.
 */
@Composable
fun MapDevelopedProfileContent(
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    profileWallPolylines: List<TopoPolyline>,
    layers: List<TopoLayer>,
    layerMode: PlanDisplayLayerMode,
    showStationNumbers: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The other derived lists key on stationMap as well, so they recompute whenever it is rebuilt.
    val stationMap = remember(stations, shots) {
        surveyProfileStationMap(stations, shots)
    }
    val profileLegs = remember(shots, stationMap) {
        surveyProfileLegSegments(shots, stationMap)
    }
    val profileRadials = remember(stations, shots, stationMap) {
        surveyProfileRadialSegments(stations, shots, stationMap)
    }
    val profileDimensions = remember(shots, stationMap) {
        surveyProfileWallDimensions(shots, stationMap)
    }

    // Starts at zero, so the fit effect and gesture handler wait until onSizeChanged reports a
    // real size.
    var canvasSize by remember { mutableStateOf(Size.Zero) }
    // Profile: the horizontal axis is the distance s along the path, the vertical axis z.
    var centerS by remember { mutableFloatStateOf(0f) }
    var centerZ by remember { mutableFloatStateOf(0f) }
    // Placeholder scale used only until the first fit replaces it.
    var scalePxPerM by remember { mutableFloatStateOf(4f) }
    // Screen-space offset added after centring: by screenToWorldSz, positive x moves content right
    // and positive y moves it down.
    var panPx by remember { mutableStateOf(Offset.Zero) }
    // Keyed on the data, so new stations, shots or polylines reset it and allow one new fit, while
    // a canvas resize alone never refits.
    var viewportFitted by remember(stations, shots, profileWallPolylines) { mutableStateOf(false) }

    // The gesture coroutine outlives recompositions, so it reads the current centre and scale
    // through these holders.
    val centerSRef = rememberUpdatedState(centerS)
    val centerZRef = rememberUpdatedState(centerZ)
    val scaleRef = rememberUpdatedState(scalePxPerM)

    // Reruns when the data or canvas size changes; the guards below make it fit only once per data
    // set.
    LaunchedEffect(stations, shots, profileWallPolylines, canvasSize) {
        // Under 10 px wide the canvas is not measured yet, so a fit would give a useless scale.
        if (canvasSize.width < 10f || viewportFitted) return@LaunchedEffect
        // Nothing to fit; the empty-state text is shown instead.
        if (stationMap.isEmpty() && profileWallPolylines.isEmpty()) return@LaunchedEffect
        // Falls back from skeleton bounds to bounds of station positions plus wall sketches, then
        // to a fixed 8 by 8 m square around the origin.
        val bounds = profileSkeletonBounds(
            stationMap = stationMap,
            legs = profileLegs,
            radials = profileRadials,
            dimensions = profileDimensions,
        ) ?: profileSketchContentBounds(
            profile = stationMap.values.toList(),
            sketches = profileWallPolylines,
        ) ?: PlanBounds(
            minE = -4.0,
            maxE = 4.0,
            minN = -4.0,
            maxN = 4.0,
        )
        // The viewport's east and north fields are reused here as s and z.
        val vp = planViewportForBounds(canvasSize, bounds)
        centerS = vp.worldCenterE
        centerZ = vp.worldCenterN
        // Clamped to the same 2 to 120 px/m range that the zoom gesture keeps.
        scalePxPerM = vp.scalePxPerM.coerceIn(2f, 120f)
        panPx = vp.panPx
        viewportFitted = true
    }

    val showsSkeleton = layerMode.showsSkeleton()
    val showsWalls = layerMode.showsWalls()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(CanvasBg),
        contentAlignment = Alignment.TopStart,
    ) {
        // Same empty test as the fit effect, so the text shows exactly when no fit can happen.
        if (stationMap.isEmpty() && profileWallPolylines.isEmpty()) {
            Text(
                text = stringResource(R.string.map_profile_empty),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { canvasSize = it.toSize() }
                    .pointerInput(canvasSize) {
                        // Until measured there is no centre to zoom about, so no gestures are
                        // handled.
                        if (canvasSize.width < 1f) return@pointerInput
                        // This handler is restarted only when canvasSize changes, so it reads
                        // scale and centre through the Ref holders, and the pan through its state
                        // with this event's pan applied, rather than through values captured when
                        // it started.
                        detectTransformGestures { centroid, pan, zoom, _ ->
                            panPx += pan
                            // The pan has already been applied, so the zoom anchor below is
                            // located under the updated pan.
                            val s0 = scaleRef.value
                            // Zoom within 0.001 of 1 counts as a pure pan and leaves the scale
                            // alone.
                            if (kotlin.math.abs(zoom - 1f) > 0.001f) {
                                val newS = (s0 * zoom).coerceIn(2f, 120f)
                                val cs0 = centerSRef.value
                                val cz0 = centerZRef.value
                                // World point under the gesture centroid, found with the old
                                // scale.
                                val (ws, wz) = screenToWorldSz(
                                    centroid, canvasSize, cs0, cz0, s0, panPx,
                                )
                                // Zooms about the gesture centre; the world point under it stays put.
                                panPx = Offset(
                                    panPx.x + (ws - cs0) * (s0 - newS),
                                    panPx.y + (wz - cz0) * (newS - s0),
                                )
                                // Example: with the point 10 m right of centre and zoom from 4 to
                                // 8 px/m, it would move 40 px right, and the pan shift of 10 × (4
                                // − 8) = −40 px above cancels that.
                                scalePxPerM = newS
                            }
                        }
                    },
            ) {
                // A zero-width draw pass would divide the grid range by a meaningless viewport, so
                // it draws nothing.
                if (size.width < 1f) return@Canvas
                // Grid spacing follows the current scale, so line density stays readable as you
                // zoom.
                drawProfileGrid(
                    size = size,
                    centerS = centerS,
                    centerZ = centerZ,
                    scalePxPerM = scalePxPerM,
                    panPx = panPx,
                    stepM = pickGridStepM(scalePxPerM),
                )
                // The skeleton receives the layer flag rather than being skipped here.
                drawProfileSketchSkeleton(
                    showsSkeleton,
                    profileLegs,
                    profileRadials,
                    profileDimensions,
                    stationMap,
                    size,
                    centerS,
                    centerZ,
                    scalePxPerM,
                    panPx,
                )
                if (showsWalls) {
                    // The layer colour is null when the polyline has no layerId or no layer
                    // matches it, and wallStrokeColor then gets null.
                    profileWallPolylines.forEach { poly ->
                        val layerArgb = poly.layerId?.let { id ->
                            layers.find { it.id == id }?.colorArgb
                        }
                        drawProfileWallPolyline(
                            poly = poly,
                            strokeColor = PlanSketchSurveyColors.wallStrokeColor(poly, layerArgb),
                            fillColor = PlanSketchSurveyColors.wallFillColor(poly),
                            size = size,
                            centerS = centerS,
                            centerZ = centerZ,
                            scalePxPerM = scalePxPerM,
                            panPx = panPx,
                        )
                    }
                }
                // Labels are drawn last so they sit above walls and skeleton.
                if (showStationNumbers) {
                    drawProfileStationLabels(
                        stationMap = stationMap,
                        size = size,
                        centerS = centerS,
                        centerZ = centerZ,
                        scalePxPerM = scalePxPerM,
                        panPx = panPx,
                    )
                }
            }
        }
    }
}

/**
 * Inverts the screen mapping: remove half the canvas and the pan, divide by scale, and flip y
 * because screen y grows down while z grows up. Example: width 1000, x 600, no pan, 4 px/m, centre
 * 0 gives s = 25 m.
 */
private fun screenToWorldSz(
    screen: Offset,
    size: Size,
    centerS: Float,
    centerZ: Float,
    scalePxPerM: Float,
    panPx: Offset,
): Pair<Float, Float> {
    val s = (screen.x - size.width / 2f - panPx.x) / scalePxPerM + centerS
    val z = centerZ - (screen.y - size.height / 2f - panPx.y) / scalePxPerM
    return s to z
}

private fun DrawScope.drawProfileGrid(
    size: Size,
    centerS: Float,
    centerZ: Float,
    scalePxPerM: Float,
    panPx: Offset,
    stepM: Float,
) {
    // The grid spans a full canvas width and height on each side of the visible centre (the
    // centre moved by the pan), twice the visible range. At 1000 px wide, 4 px/m and no pan that
    // is centerS ± 250 m against a visible 250 m.
    val sMin = centerS - (size.width + panPx.x) / scalePxPerM
    val sMax = centerS + (size.width - panPx.x) / scalePxPerM
    val zMin = centerZ - (size.height - panPx.y) / scalePxPerM
    val zMax = centerZ + (size.height + panPx.y) / scalePxPerM
    // Starts at the multiple of stepM at or below sMin so lines fall on whole steps, e.g. sMin −23
    // with step 10 starts at −30.
    var s = kotlin.math.floor(sMin / stepM) * stepM
    // The end is inclusive, and the loop relies on stepM being above zero to finish.
    while (s <= sMax) {
        val x = worldToScreenX(s, size, centerS, scalePxPerM, panPx)
        drawLine(GridColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f.dp.toPx())
        s += stepM
    }
    // Same snapping for the horizontal lines, from zMin up to zMax.
    var z = kotlin.math.floor(zMin / stepM) * stepM
    while (z <= zMax) {
        val y = worldToScreenY(z, size, centerZ, scalePxPerM, panPx)
        drawLine(GridColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f.dp.toPx())
        z += stepM
    }
}

private fun DrawScope.drawProfileWallPolyline(
    poly: TopoPolyline,
    strokeColor: Color,
    fillColor: Color?,
    size: Size,
    centerS: Float,
    centerZ: Float,
    scalePxPerM: Float,
    panPx: Offset,
) {
    // In this profile each vertex holds s in longitude and z in latitude.
    val v = poly.vertices
    // A single point or an empty polyline draws nothing.
    if (v.size < 2) return
    val path = Path()
    path.moveTo(
        worldToScreenX(v[0].longitude.toFloat(), size, centerS, scalePxPerM, panPx),
        worldToScreenY(v[0].latitude.toFloat(), size, centerZ, scalePxPerM, panPx),
    )
    for (i in 1 until v.size) {
        path.lineTo(
            worldToScreenX(v[i].longitude.toFloat(), size, centerS, scalePxPerM, panPx),
            worldToScreenY(v[i].latitude.toFloat(), size, centerZ, scalePxPerM, panPx),
        )
    }
    // Closing needs at least three vertices, since two would only retrace the same segment.
    if (poly.closed && v.size >= 3) path.close()
    // Fill is drawn before the stroke so the outline lies on top of it.
    if (fillColor != null && poly.closed && v.size >= 3) {
        drawPath(path, fillColor)
    }
    // Stroke width is kept between 1 and 64 px whatever the stored value.
    val w = poly.strokeWidthPx.coerceIn(1f, 64f)
    // Dashes apply only to unfilled dashed polylines: on 3w (at least 6) and off 2w (at least 4),
    // so w = 1 gives 6/4 and w = 4 gives 12/8.
    val effect = if (poly.strokeDashed && poly.fillColorArgb == null) {
        PathEffect.dashPathEffect(
            floatArrayOf(
                (w * 3f).coerceAtLeast(6f),
                (w * 2f).coerceAtLeast(4f),
            ),
            0f,
        )
    } else {
        null
    }
    drawPath(
        path,
        strokeColor,
        style = Stroke(
            width = w,
            pathEffect = effect,
        ),
    )
}
