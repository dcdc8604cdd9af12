/*
 * Lays out a cave survey as a vertical profile, draws it with the user's profile sketch on a
 * pannable, zoomable canvas, and edits that sketch. Stations and shots are turned once per change
 * into a station map, leg and radial segments and wall dimensions, which feed both the drawing and
 * a one-time viewport fit per survey. Viewport, tool, draft and dialog state are all hoisted: the
 * tab reads them as parameters and changes them only through callbacks. Gestures go to
 * profileSketchPointerInput, which fills the shared draftStroke and eraserTrace lists; the flush
 * lambdas commit and empty those lists through the view model. flushPendingProfileSketchStroke
 * picks the wall or area commit by tool.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.example.dalnetec.R
import com.example.dalnetec.data.ProfileSketchAnnotation
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex

/**
 * Shows and edits the profile sketch laid out along the survey legs.
 */
@Composable
fun ProfileSketchWorkTab(
    projectId: String?,
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    layers: List<TopoLayer>,
    profilePolylines: List<TopoPolyline>,
    profileAnnotations: List<ProfileSketchAnnotation>,
    layerMode: PlanDisplayLayerMode,
    onLayerModeChange: (PlanDisplayLayerMode) -> Unit,
    showStationNumbers: Boolean,
    onShowStationNumbersChange: (Boolean) -> Unit,
    tool: ProfileSketchTool,
    colorIndex: Int,
    fillIndex: Int,
    strokeWidthPx: Float,
    strokeClosed: Boolean,
    strokeContinuity: Boolean,
    eraserRadiusPx: Float,
    vm: ProfileSketchViewModel,
    canvasSize: Size,
    onCanvasSizeChange: (Size) -> Unit,
    centerS: Float,
    centerZ: Float,
    scalePxPerM: Float,
    panPx: Offset,
    onScaleChange: (Float) -> Unit,
    onPanChange: (Offset) -> Unit,
    dimFirst: Pair<Double, Double>?,
    onDimFirstChange: (Pair<Double, Double>?) -> Unit,
    textWorld: Pair<Double, Double>?,
    onTextWorldChange: (Pair<Double, Double>?) -> Unit,
    textInput: String,
    onTextInputChange: (String) -> Unit,
    draftStroke: SnapshotStateList<TopoVertex>,
    eraserTrace: SnapshotStateList<TopoVertex>,
    onViewportAutoFit: (Float, Float, Float, Offset) -> Unit,
    fittedSurveyKey: String?,
    onSurveyFitted: (String) -> Unit,
    interactive: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The derived geometry is remembered by its input lists, so it is rebuilt only when those
    // lists change by equality. It is not rebuilt on pan, zoom or tool changes.
    val stationMap = remember(stations, shots) { surveyProfileStationMap(stations, shots) }
    // The leg and radial segments and the wall dimensions below all read positions from
    // stationMap, so each is also keyed on it.
    val legSegments = remember(stations, shots, stationMap) { surveyProfileLegSegments(shots, stationMap) }
    val radialSegments = remember(stations, shots, stationMap) {
        surveyProfileRadialSegments(stations, shots, stationMap)
    }
    val dimensions = remember(shots, stationMap) {
        surveyProfileWallDimensions(shots, stationMap)
    }
    // Identity of the survey content for auto-fit: counts and ids of stations, then of shots. For
    // example, stations a and b with shot x give "2|a|b:1|x". Changing a station's data without
    // changing any id keeps the same key, so no refit happens.
    val surveyKey = remember(stations, shots) {
        buildString {
            append(stations.size)
            stations.forEach { append('|').append(it.id) }
            append(':')
            append(shots.size)
            shots.forEach { append('|').append(it.id) }
        }
    }
    // Context and resources are not used for drawing; they are handed on to the pointer input
    // handler.
    val context = LocalContext.current
    val resources = LocalResources.current

    // State holders so pointer input handling reads the latest values.
    val centerSState = rememberUpdatedState(centerS)
    val centerZState = rememberUpdatedState(centerZ)
    val scaleState = rememberUpdatedState(scalePxPerM)
    val panPxState = rememberUpdatedState(panPx)
    val toolState = rememberUpdatedState(tool)
    val polylinesState = rememberUpdatedState(profilePolylines)
    val annotationsState = rememberUpdatedState(profileAnnotations)
    val colorIndexState = rememberUpdatedState(colorIndex)
    val fillIndexState = rememberUpdatedState(fillIndex)
    val strokeClosedState = rememberUpdatedState(strokeClosed)
    val strokeContinuityState = rememberUpdatedState(strokeContinuity)
    val strokeWidthState = rememberUpdatedState(strokeWidthPx)
    val eraserRadiusState = rememberUpdatedState(eraserRadiusPx)
    val projectIdState = rememberUpdatedState(projectId)
    val dimFirstState = rememberUpdatedState(dimFirst)

    /** Commits and saves the stroke being drawn, then clears the draft. */
    val flushPending: () -> Unit = {
        flushPendingProfileSketchStroke(
            projectId = projectIdState.value,
            draftStroke = draftStroke.toList(),
            tool = toolState.value,
            profilePolylines = polylinesState.value,
            colorIndex = colorIndexState.value,
            fillIndex = fillIndexState.value,
            strokeWidthPx = strokeWidthState.value,
            strokeClosed = strokeClosedState.value,
            strokeContinuity = strokeContinuityState.value,
            vm = vm,
        )
        draftStroke.clear()
    }
    // pointerInput below restarts only on its own keys, so it receives this State rather than the
    // lambda. That way it always calls the flush built in the latest composition, with the latest
    // tool and style values.
    val flushPendingState = rememberUpdatedState(flushPending)

    // The eraser trace is sent with the current eraser radius and zoom scale. It is cleared in
    // every case, so an empty trace never reaches the view model.
    val flushErase: () -> Unit = {
        if (eraserTrace.isNotEmpty()) {
            vm.eraseProfileBrush(eraserTrace.toList(), eraserRadiusState.value, scaleState.value)
        }
        eraserTrace.clear()
    }
    val flushEraseState = rememberUpdatedState(flushErase)

    // Auto-fits the viewport to the survey once per surveyKey. It reruns when the canvas is
    // resized, the survey changes, or the fitted key changes.
    LaunchedEffect(interactive, canvasSize, surveyKey, fittedSurveyKey, stationMap) {
        // A width under 10 px means the canvas has not been measured yet; fitting to it would give
        // a useless scale.
        if (!interactive || canvasSize.width < 10f) return@LaunchedEffect
        // fittedSurveyKey is hoisted and survives recomposition, so a survey that was already
        // fitted keeps the user's own pan and zoom.
        if (fittedSurveyKey == surveyKey) return@LaunchedEffect
        // With nothing to show, onSurveyFitted is not called. The fit is therefore tried again
        // once content appears.
        if (stationMap.isEmpty() && profilePolylines.isEmpty() && profileAnnotations.isEmpty()) {
            return@LaunchedEffect
        }
        // Bounds are tried in order: the skeleton geometry, then all profile and sketch content,
        // then an 8 m square around the origin, so a fit always happens.
        val bounds = profileSkeletonBounds(stationMap, legSegments, radialSegments, dimensions)
            ?: profileSketchContentBounds(
                profile = stationMap.values.toList(),
                sketches = profilePolylines,
                annotations = profileAnnotations,
            )
            ?: PlanBounds(-4.0, 4.0, -4.0, 4.0)
        // The fitted scale is clamped to 2–200 px/m, the same range the zoom buttons keep.
        val vp = planViewportForBounds(canvasSize, bounds)
        onViewportAutoFit(
            vp.worldCenterE,
            vp.worldCenterN,
            vp.scalePxPerM.coerceIn(2f, 200f),
            vp.panPx,
        )
        // Records this key so the checks above skip refitting until the survey content changes.
        onSurveyFitted(surveyKey)
    }

    // The layer mode controls whether the skeleton is drawn and whether walls are drawn;
    // annotations are always drawn.
    val showSkeleton = layerMode.showsSkeleton()
    val showWalls = layerMode.showsWalls()

    Column(modifier = modifier.fillMaxSize()) {
        PlanDisplayLayerSelector(
            mode = layerMode,
            onModeChange = onLayerModeChange,
            showStationNumbers = showStationNumbers,
            onShowStationNumbersChange = onShowStationNumbersChange,
        )
        // The canvas box takes all height left under the layer selector. Its pixel size is
        // reported up and comes back as canvasSize, which drives auto-fit and the pointerInput
        // keys.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(ProfileSketchCanvasBg)
                .onSizeChanged { onCanvasSizeChange(it.toSize()) }
                .pointerInput(
                    interactive,
                    tool,
                    canvasSize.width,
                    canvasSize.height,
                ) {
                    // The handler is reinstalled only when interactive, tool or canvas size
                    // changes. Viewport, style and annotation values reach it through the State
                    // holders, so pans and zooms do not restart gestures.
                    profileSketchPointerInput(
                        scope = this,
                        interactive = interactive,
                        tool = tool,
                        onPanChange = onPanChange,
                        panPx = panPxState,
                        scalePxPerM = scaleState,
                        centerS = centerSState,
                        centerZ = centerZState,
                        onScaleChange = onScaleChange,
                        draftStroke = draftStroke,
                        onFlush = flushPendingState,
                        eraserTrace = eraserTrace,
                        onEraseFlush = flushEraseState,
                        onTextWorldChange = onTextWorldChange,
                        dimFirst = dimFirstState,
                        onDimFirstChange = onDimFirstChange,
                        projectId = projectIdState,
                        vm = vm,
                        annotations = annotationsState,
                        context = context,
                        res = resources,
                    )
                },
        ) {
            // The empty-state text shows only when there are neither stations nor wall polylines.
            // Annotations alone do not replace it with the canvas.
            if (stationMap.isEmpty() && profilePolylines.isEmpty()) {
                Text(
                    text = stringResource(R.string.map_profile_empty),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                // Draw order sets stacking: grid, skeleton, walls, annotations, station labels,
                // dimension marker, then the draft stroke on top. The grid spacing is picked from
                // the current scale.
                Canvas(
                    modifier = Modifier.fillMaxSize(),
                    onDraw = {
                        if (size.width < 1f) return@Canvas
                        val gridStepM = pickGridStepM(scalePxPerM)
                        drawProfileSketchGrid(
                            size, centerS, centerZ, scalePxPerM, panPx, gridStepM,
                        )
                        drawProfileSketchSkeleton(
                            showSkeleton = showSkeleton,
                            profileLegs = legSegments,
                            profileRadials = radialSegments,
                            profileDimensions = dimensions,
                            stationMap = stationMap,
                            size = size,
                            centerS = centerS,
                            centerZ = centerZ,
                            scalePxPerM = scalePxPerM,
                            panPx = panPx,
                        )
                        if (showWalls) {
                            drawProfileSketchWalls(
                                walls = profilePolylines,
                                layers = layers,
                                size = size,
                                centerS = centerS,
                                centerZ = centerZ,
                                scalePxPerM = scalePxPerM,
                                panPx = panPx,
                            )
                        }
                        drawProfileSketchAnnotations(
                            annotations = profileAnnotations,
                            size = size,
                            centerS = centerS,
                            centerZ = centerZ,
                            scalePxPerM = scalePxPerM,
                            panPx = panPx,
                        )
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

                        dimFirst?.let { (s0, z0) ->
                            val dx = worldToScreenX(s0.toFloat(), size, centerS, scalePxPerM, panPx)
                            val dy = worldToScreenY(z0.toFloat(), size, centerZ, scalePxPerM, panPx)
                            val pad = 6.dp.toPx()
                            // Draws a 12 dp light-cyan cross at the first picked dimension point.
                            // It marks that point while the second point is still awaited.
                            drawLine(
                                Color(0xFF80DEEA),
                                Offset(dx - pad, dy),
                                Offset(dx + pad, dy),
                                strokeWidth = 2.dp.toPx(),
                            )
                            drawLine(
                                Color(0xFF80DEEA),
                                Offset(dx, dy - pad),
                                Offset(dx, dy + pad),
                                strokeWidth = 2.dp.toPx(),
                            )
                        }

                        if (draftStroke.size >= 2) {
                            // Draft vertices keep the profile coordinate s in longitude and the
                            // height z in latitude. Each one is mapped to screen space with the
                            // current viewport values.
                            val path = Path().apply {
                                val first = draftStroke.first()
                                moveTo(
                                    worldToScreenX(
                                        first.longitude.toFloat(),
                                        size,
                                        centerS,
                                        scalePxPerM,
                                        panPx,
                                    ),
                                    worldToScreenY(
                                        first.latitude.toFloat(),
                                        size,
                                        centerZ,
                                        scalePxPerM,
                                        panPx,
                                    ),
                                )
                                for (i in 1 until draftStroke.size) {
                                    val v = draftStroke[i]
                                    lineTo(
                                        worldToScreenX(
                                            v.longitude.toFloat(),
                                            size,
                                            centerS,
                                            scalePxPerM,
                                            panPx,
                                        ),
                                        worldToScreenY(
                                            v.latitude.toFloat(),
                                            size,
                                            centerZ,
                                            scalePxPerM,
                                            panPx,
                                        ),
                                    )
                                }
                                // A closed draft needs at least 3 vertices. AREA always closes;
                                // PENCIL and DASHED close only when strokeClosed is set; all other
                                // tools stay open.
                                val isClosedStroke = when (tool) {
                                    ProfileSketchTool.AREA ->
                                        draftStroke.size >= 3
                                    ProfileSketchTool.PENCIL, ProfileSketchTool.DASHED ->
                                        strokeClosed && draftStroke.size >= 3
                                    else -> false
                                }
                                if (isClosedStroke) {
                                    close()
                                }
                            }
                            // The area fill is drawn before the outline so the outline stays
                            // visible. The fill index is clamped into the palette, so an
                            // out-of-range index uses the first or last colour.
                            if (tool == ProfileSketchTool.AREA && draftStroke.size >= 3) {
                                val fi = fillIndex.coerceIn(0, ProfileAreaFillArgb.lastIndex)
                                drawPath(
                                    path = path,
                                    color = Color(ProfileAreaFillArgb[fi]),
                                )
                            }
                            // The draft outline is always translucent white, whatever colorIndex
                            // is. Dashes are 3× width on and 2× width off, with minimums of 6 and
                            // 4 px. For example, width 4 gives 12 on and 8 off, and width 1 gives
                            // 6 on and 4 off.
                            drawPath(
                                path = path,
                                color = Color.White.copy(alpha = 0.55f),
                                style = Stroke(
                                    width = strokeWidthPx,
                                    pathEffect = if (tool == ProfileSketchTool.DASHED) {
                                        PathEffect.dashPathEffect(
                                            floatArrayOf(
                                                (strokeWidthPx * 3f).coerceAtLeast(6f),
                                                (strokeWidthPx * 2f).coerceAtLeast(4f),
                                            ),
                                            0f,
                                        )
                                    } else {
                                        null
                                    },
                                ),
                            )
                        }
                    },
                )
            }
            // Each joystick step is added to the latest pan read from state, so steps accumulate
            // even when several arrive before a recomposition.
            PlanSketchPanJoystick(
                onPanStep = { delta -> onPanChange(panPxState.value + delta) },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp),
            )
            // Zoom changes the scale by a factor of 1.25 and clamps it to 2–200 px/m. For example,
            // 180 × 1.25 = 225 becomes 200, and 2.4 / 1.25 = 1.92 becomes 2.
            PlanSketchZoomControls(
                onZoomIn = { onScaleChange((scalePxPerM * 1.25f).coerceAtMost(200f)) },
                onZoomOut = { onScaleChange((scalePxPerM / 1.25f).coerceAtLeast(2f)) },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
            )
        }
    }

    // Runs on entry and whenever interactive changes; it acts only when interactive is false. It
    // then commits the draft and applies the eraser trace with the parameter values of this
    // composition.
    LaunchedEffect(interactive) {
        if (!interactive) {
            flushPendingProfileSketchStroke(
                projectId = projectId,
                draftStroke = draftStroke.toList(),
                tool = tool,
                profilePolylines = profilePolylines,
                colorIndex = colorIndex,
                fillIndex = fillIndex,
                strokeWidthPx = strokeWidthPx,
                strokeClosed = strokeClosed,
                strokeContinuity = strokeContinuity,
                vm = vm,
            )
            // The draft is cleared even when no commit happened, for example when projectId is
            // null or the draft has too few points.
            draftStroke.clear()
            if (eraserTrace.isNotEmpty()) {
                vm.eraseProfileBrush(eraserTrace.toList(), eraserRadiusPx, scalePxPerM)
                eraserTrace.clear()
            }
        }
    }

    // When the tab leaves composition, whatever draft and eraser trace remain are committed and
    // cleared, through the flush lambdas' states, so with the values current then.
    DisposableEffect(Unit) {
        // On dispose, the flush State values are read, so the latest lambdas run with the latest
        // values. A second call on an already empty list commits nothing.
        onDispose {
            flushPendingState.value()
            flushEraseState.value()
        }
    }

    // The text dialog appears while a world position (s, z) is pending. Confirm, dismiss and
    // cancel all reset both the position and the input, so the dialog closes and opens empty next
    // time.
    if (textWorld != null) {
        val (tx, tz) = textWorld
        AlertDialog(
            onDismissRequest = {
                onTextWorldChange(null)
                onTextInputChange("")
            },
            title = { Text(stringResource(R.string.plan_sketch_text_dialog_title)) },
            text = {
                OutlinedTextField(
                    value = textInput,
                    onValueChange = onTextInputChange,
                    label = { Text(stringResource(R.string.plan_sketch_text_label)) },
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        projectId?.let {
                            // The annotation is added only when a project is open; otherwise
                            // confirming just closes the dialog.
                            vm.addTextAnnotation(projectId, tx, tz, textInput)
                        }
                        onTextWorldChange(null)
                        onTextInputChange("")
                    },
                ) {
                    Text(stringResource(R.string.plan_sketch_text_confirm))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        onTextWorldChange(null)
                        onTextInputChange("")
                    },
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }
}

/**
 * Turns a finished draft into a committed polyline through the view model. Nothing is committed
 * when projectId is null, when the tool is not PENCIL, DASHED or AREA, or when there are too few
 * vertices. Clearing the draft is left to the caller.
 */
internal fun flushPendingProfileSketchStroke(
    projectId: String?,
    draftStroke: List<TopoVertex>,
    tool: ProfileSketchTool,
    profilePolylines: List<TopoPolyline>,
    colorIndex: Int,
    fillIndex: Int,
    strokeWidthPx: Float,
    strokeClosed: Boolean,
    strokeContinuity: Boolean,
    vm: ProfileSketchViewModel,
) {
    projectId ?: return
    when (tool) {
        ProfileSketchTool.PENCIL, ProfileSketchTool.DASHED -> {
            if (draftStroke.size >= 2) {
                // Continuity applies only to PENCIL, even when the flag is set for DASHED. The
                // draft is then passed through applyStrokeContinuity together with the existing
                // polylines and the default snap distance.
                val continuity = strokeContinuity && tool == ProfileSketchTool.PENCIL
                val toCommit = if (continuity) {
                    applyStrokeContinuity(draftStroke, profilePolylines, DEFAULT_STROKE_CONTINUITY_SNAP_M)
                } else {
                    draftStroke
                }
                // Closure is judged on the raw draft size, not on the points after continuity, and
                // it needs at least 3 vertices.
                val closed = strokeClosed && draftStroke.size >= 3
                vm.commitWallStroke(
                    projectId = projectId,
                    points = toCommit,
                    colorIndex = colorIndex,
                    strokeWidthPx = strokeWidthPx,
                    closed = closed,
                    strokeDashed = tool == ProfileSketchTool.DASHED,
                )
            }
        }
        // An area needs at least 3 vertices. Its fill colour is resolved here from the clamped
        // palette index, while the stroke colour index is passed on as it is.
        ProfileSketchTool.AREA -> {
            if (draftStroke.size >= 3) {
                val fi = fillIndex.coerceIn(0, ProfileAreaFillArgb.lastIndex)
                vm.commitAreaStroke(
                    projectId = projectId,
                    points = draftStroke,
                    colorIndex = colorIndex,
                    strokeWidthPx = strokeWidthPx,
                    fillColorArgb = ProfileAreaFillArgb[fi],
                )
            }
        }
        else -> Unit
    }
}
