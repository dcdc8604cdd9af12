/*
 * Draws and drives the plan-sketch work area: a canvas with the grid, the survey network,
 * annotations, walls, the stroke being drawn and the eraser trace, plus a pan joystick, zoom
 * buttons and a hint line. The caller owns the viewport (world centre, scale in px per metre, pan
 * offset) and changes it through callbacks. This composable copies the viewport into `host` and
 * into `rememberUpdatedState` holders, so the long-lived pointer handler and the flush lambdas
 * always read current values. Locally painted walls and annotations live in snapshot lists and
 * show at once. They are dropped when matching persisted items arrive.
 * `flushPendingPlanSketchStroke` and view-model calls commit pending strokes, and
 * `applyPlanVertexMove` moves a dragged wall vertex locally before persisting it.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.example.dalnetec.R
import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex
import kotlin.math.max

/**
 * Plan view (network + sketch walls, eraser, input) + pan joystick + visual zoom (+ / −).
 */
@Composable
fun PlanSketchPlanWorkTab(
    projectId: String?,
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    layers: List<TopoLayer>,
    wallPolylines: List<TopoPolyline>,
    paintedWalls: SnapshotStateList<TopoPolyline>,
    paintedAnnotations: SnapshotStateList<PlanSketchAnnotation>,
    strokeLayerIds: List<String>,
    planAnnotations: List<PlanSketchAnnotation>,
    dimFirst: Pair<Double, Double>?,
    onDimFirstChange: (Pair<Double, Double>?) -> Unit,
    textWorld: Pair<Double, Double>?,
    onTextWorldChange: (Pair<Double, Double>?) -> Unit,
    textInput: String,
    onTextInputChange: (String) -> Unit,
    layerMode: PlanDisplayLayerMode,
    onLayerModeChange: (PlanDisplayLayerMode) -> Unit,
    showStationNumbers: Boolean,
    onShowStationNumbersChange: (Boolean) -> Unit,
    tool: PlanSketchTool,
    brush: PlanSketchBrushOptions,
    snapEnabled: Boolean,
    snapThresholdDp: Float,
    vm: PlanSketchViewModel,
    canvasSize: Size,
    onCanvasSizeChange: (Size) -> Unit,
    worldCenterE: Float,
    worldCenterN: Float,
    scalePxPerM: Float,
    panPx: Offset,
    onScaleChange: (Float) -> Unit,
    onPanChange: (Offset) -> Unit,
    onViewportAutoFit: (Float, Float, Float, Offset) -> Unit,
    fittedSurveyKey: String?,
    onSurveyFitted: (String?) -> Unit,
    host: PlanSketchPlanWorkTabHost,
    draftStroke: SnapshotStateList<TopoVertex>,
    eraserTrace: SnapshotStateList<TopoVertex>,
    interactive: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val density = LocalDensity.current
    // Vertex picked for a drag. The pointer handler writes it and the canvas reads it to draw the
    // drag marker. Null means no drag is in progress.
    val wallVertexDragState = remember { mutableStateOf<PickedWallVertex?>(null) }
    val wallVertexDrag by wallVertexDragState
    // Snap target for the dragged vertex. The canvas only checks whether it is set, which switches
    // the drag marker to the green accent.
    val wallVertexSnapTarget = remember { mutableStateOf<WallSnapTarget?>(null) }
    val wallVertexSnapWorld = wallVertexSnapTarget.value?.position
    // Current world position of the dragged vertex. While a vertex is picked but this is still
    // null, the canvas draws only a ring at the vertex's original position.
    val wallVertexDragWorldState = remember { mutableStateOf<TopoVertex?>(null) }
    val wallVertexDragWorld by wallVertexDragWorldState
    // Last screen point of a vertex drag. Only the pointer handler uses it.
    val wallVertexLastScreen = remember { mutableStateOf<Offset?>(null) }

    // Brush width converted from dp to px at the current density. It is used both to draw the
    // draft and as the width stored with the committed stroke.
    val strokeWidthPx = with(density) { brush.strokeWidthDp.dp.toPx() }
    // The eraser has a fixed 22 dp width, whatever the brush settings.
    val eraserWidthPx = with(density) { 22.dp.toPx() }

    // Converts the snap threshold from dp to metres as px divided by scale. For example, 12 dp at
    // density 2 gives 24 px, and at 20 px/m that is 1.2 m. The scale is floored at 0.01 so the
    // division never uses zero.
    val snapThresholdM = remember(snapThresholdDp, scalePxPerM, density) {
        val thresholdPx = with(density) { snapThresholdDp.dp.toPx() }
        (thresholdPx / scalePxPerM.coerceAtLeast(0.01f)).toDouble()
    }
    // Tap radius of 40 dp in metres. At density 2.5 that is 100 px, and at 50 px/m it becomes 2 m,
    // so zooming in shrinks the radius in world terms.
    val tapRadiusM = remember(scalePxPerM, density) {
        val tapPx = with(density) { 40.dp.toPx() }
        (tapPx / scalePxPerM.coerceAtLeast(0.01f)).toDouble()
    }
    // The grid step is recomputed only when the scale changes.
    val planGridStepM = remember(scalePxPerM) { pickGridStepM(scalePxPerM) }

    // The pointer-input blocks restart only when interactive, tool or canvas size change. The
    // handler and the flush lambdas therefore read these holders to get the latest viewport, tool,
    // brush and data instead of values captured at restart.
    val worldCenterEState = rememberUpdatedState(worldCenterE)
    val worldCenterNState = rememberUpdatedState(worldCenterN)
    val scalePxPerMState = rememberUpdatedState(scalePxPerM)
    val panPxState = rememberUpdatedState(panPx)
    val toolState = rememberUpdatedState(tool)
    val brushState = rememberUpdatedState(brush)
    val baseWallsState = rememberUpdatedState(wallPolylines)
    val planAnnotationsState = rememberUpdatedState(planAnnotations)
    val stationsState = rememberUpdatedState(stations)
    val snapEnabledState = rememberUpdatedState(snapEnabled)
    val snapThresholdMState = rememberUpdatedState(snapThresholdM)
    val tapRadiusMState = rememberUpdatedState(tapRadiusM)
    val layerModeState = rememberUpdatedState(layerMode)
    val projectIdState = rememberUpdatedState(projectId)
    val strokeWidthPxState = rememberUpdatedState(strokeWidthPx)
    val eraserWidthPxState = rememberUpdatedState(eraserWidthPx)
    val canvasSizeState = rememberUpdatedState(canvasSize)
    val strokeLayerIdsState = rememberUpdatedState(strokeLayerIds)
    val layersState = rememberUpdatedState(layers)
    val dimFirstState = rememberUpdatedState(dimFirst)
    val dimFirstChangeState = rememberUpdatedState(onDimFirstChange)
    val textWorldChangeState = rememberUpdatedState(onTextWorldChange)

    // Persisted walls merged with painted ones. `remember` is keyed on `wallPolylines`, and
    // `derivedStateOf` also reads the `paintedWalls` snapshot list, so adding or removing a
    // painted wall recomputes the merge without a new key.
    val displayWalls by remember(wallPolylines) {
        derivedStateOf { mergePlanSketchEditableWalls(wallPolylines, paintedWalls) }
    }
    val displayWallsState = rememberUpdatedState(displayWalls)
    val onLayerModeChangeState = rememberUpdatedState(onLayerModeChange)

    // Lookup from layer id to ARGB colour. If two layers share an id, `associate` keeps the last
    // one.
    val layerColorsByLayerId = remember(layers) { layers.associate { it.id to it.colorArgb } }

    // Key for the auto-fit: counts and ids of stations and shots. For example, stations a and b
    // plus shot s give "2|a|b:1|s". It changes when ids are added, removed or reordered, but edits
    // to other fields leave it unchanged.
    val dataRevision = remember(stations, shots) {
        buildString {
            append(stations.size)
            stations.forEach { append('|').append(it.id) }
            append(':')
            append(shots.size)
            shots.forEach { append('|').append(it.id) }
        }
    }

    // Persisted annotations come first, followed by painted ones whose id is not among them. A
    // painted annotation that shares an id with a persisted one is therefore not shown twice.
    // `derivedStateOf` tracks changes to `paintedAnnotations`.
    val annotationsMerged by remember(planAnnotations) {
        derivedStateOf {
            val baseIds = planAnnotations.map { it.id }.toSet()
            planAnnotations + paintedAnnotations.filter { it.id !in baseIds }
        }
    }
    val annotationsMergedState = rememberUpdatedState(annotationsMerged)

    // Drops locally painted strokes as soon as they show up among the persisted walls.
    LaunchedEffect(wallPolylines) {
        if (paintedWalls.isEmpty()) return@LaunchedEffect
        // Only painted walls whose id has the "paint-plan-" prefix and that roughly match some
        // persisted wall are removed. Painted walls without the prefix are never pruned here.
        paintedWalls.removeAll { painted ->
            wallPolylines.any { base ->
                painted.id.startsWith("paint-plan-") && planSketchPolylinesRoughlyMatch(painted, base)
            }
        }
    }

    // The same for annotations already persisted.
    LaunchedEffect(planAnnotations) {
        if (paintedAnnotations.isEmpty()) return@LaunchedEffect
        // Matching compares kind, exact east and north doubles, and label, but not id. A persisted
        // copy with a new id still replaces the local one, as long as its coordinates are
        // identical.
        paintedAnnotations.removeAll { ann ->
            planAnnotations.any { base ->
                base.kind == ann.kind &&
                    base.eastM == ann.eastM &&
                    base.northM == ann.northM &&
                    base.label == ann.label
            }
        }
    }

    // The draft is cleared after the flush, so a repeated call finds fewer than two points and
    // commits nothing.
    val flushPendingStroke = {
        flushPendingPlanSketchStroke(
            projectIdState.value,
            draftStroke.toList(),
            toolState.value,
            brushState.value,
            displayWallsState.value,
            strokeLayerIdsState.value,
            layersState.value,
            strokeWidthPxState.value,
            DEFAULT_STROKE_CONTINUITY_SNAP_M,
            { paintedWalls.add(it) },
            vm,
        )
        draftStroke.clear()
    }
    // The lambda is rebuilt on every recomposition. This ref lets the pointer handler and
    // `onDispose` call the newest one.
    val flushPendingRef = rememberUpdatedState(flushPendingStroke)

    // Applies the eraser trace to painted walls, to the merged annotations and to persisted walls,
    // then clears the trace. An empty trace only clears it.
    val flushEraser = {
        val trace = eraserTrace.toList()
        if (trace.isNotEmpty()) {
            // Eraser radius in metres is eraser px divided by scale, floored at 0.05 m. For
            // example, 44 px at 20 px/m gives 2.2 m, while 22 px at 400 px/m gives 0.055 m, just
            // above the floor.
            val radiusM = max(
                0.05,
                (eraserWidthPxState.value / scalePxPerMState.value.coerceAtLeast(0.01f)).toDouble(),
            )
            // The painted list is rebuilt from what the brush erase keeps. This can differ from
            // simply dropping whole polylines.
            val kept = erasePlanSketchPolylinesBrush(paintedWalls.toList(), trace, radiusM)
            paintedWalls.clear()
            paintedWalls.addAll(kept)
            // Annotation hits are tested in screen space with the current viewport and eraser px
            // width. The candidates repeat the `annotationsMerged` rule, but are computed from the
            // current state values.
            val hits = planAnnotationsHitByEraserBrushScreen(
                planAnnotationsState.value + paintedAnnotations.filter { ann ->
                    ann.id !in planAnnotationsState.value.map { it.id }.toSet()
                },
                trace,
                canvasSizeState.value,
                worldCenterEState.value,
                worldCenterNState.value,
                scalePxPerMState.value,
                panPxState.value,
                eraserWidthPxState.value,
            )
            // Each hit annotation leaves the local painted list by id and is deleted through the
            // view model, whether or not it was ever persisted.
            for (ann in hits) {
                paintedAnnotations.removeAll { it.id == ann.id }
                vm.deletePlanAnnotation(ann)
            }
            // Persisted walls are erased by the view model. It receives the trace together with
            // the px width and scale, not a metre radius.
            vm.eraseWallBrush(
                trace,
                eraserWidthPxState.value,
                scalePxPerMState.value,
                strokeLayerIdsState.value,
                layersState.value,
            )
        }
        eraserTrace.clear()
    }
    val flushEraserRef = rememberUpdatedState(flushEraser)

    // Auto-fit once per data set (key = stations/shots revision).
    LaunchedEffect(interactive, projectId, canvasSize, dataRevision, fittedSurveyKey) {
        // Skips the fit when not interactive, when there is no project, or when the canvas is
        // narrower than 10 px and so not yet measured.
        if (!interactive || projectId == null || canvasSize.width < 10f) return@LaunchedEffect
        // The content for this revision has already been fitted once.
        if (fittedSurveyKey == dataRevision) return@LaunchedEffect
        // With nothing to show there is nothing to fit. Walls and annotations are read here but
        // are not effect keys, so changing them alone does not retrigger the fit.
        if (stations.isEmpty() && shots.isEmpty() && displayWalls.isEmpty() && annotationsMerged.isEmpty()) return@LaunchedEffect
        // When `planContentBounds` returns null, an 8 m square centred on the origin is used
        // instead.
        val bounds = planContentBounds(stations, shots, displayWalls, annotationsMerged)
            ?: PlanBounds(-4.0, 4.0, -4.0, 4.0)
        val fit = planViewportForBounds(canvasSize, bounds)
        onViewportAutoFit(fit.worldCenterE, fit.worldCenterN, fit.scalePxPerM, fit.panPx)
        // Recording the revision stops refitting until station or shot ids change, so later pans
        // and zooms are kept.
        onSurveyFitted(dataRevision)
    }

    // Copies the viewport into `host` whenever any part of it changes, so `host` holds the last
    // viewport applied here.
    LaunchedEffect(canvasSize, worldCenterE, worldCenterN, scalePxPerM, panPx) {
        host.canvasSize = canvasSize
        host.worldCenterE = worldCenterE
        host.worldCenterN = worldCenterN
        host.scalePxPerM = scalePxPerM
        host.panPx = panPx
    }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PlanDisplayLayerSelector(
            mode = layerMode,
            onModeChange = onLayerModeChange,
            showStationNumbers = showStationNumbers,
            onShowStationNumbersChange = onShowStationNumbersChange,
        )
        // Drawing area that takes the rest of the height. Its measured size goes to the caller and
        // returns as `canvasSize`, which keys the pointer inputs and the auto-fit.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFF161618))
                .onSizeChanged { onCanvasSizeChange(it.toSize()) }
                .pointerInput(interactive, tool, canvasSize.width, canvasSize.height) {
                    // When the tab is not interactive, no gestures are installed and the plan
                    // cannot be panned or pinched.
                    if (!interactive) return@pointerInput
                    detectTransformGestures { _, pan, zoom, _ ->
                        onScaleChange(scalePxPerMState.value * zoom)
                        onPanChange(panPxState.value + pan)
                    }
                }
                // The tool's own gesture loop (drawing, eraser, vertex edit, taps) sits inside the
                // pan/zoom detector and consumes its moves first.
                .pointerInput(
                    interactive, tool, canvasSize.width, canvasSize.height,
                    block = PlanSketchPointerHandler(
                        interactive, tool, tapRadiusMState, onPanChange, panPxState, scalePxPerMState,
                        worldCenterEState, worldCenterNState, onScaleChange, layerModeState,
                        { onLayerModeChangeState.value(it) }, draftStroke, stationsState, snapEnabledState,
                        snapThresholdMState, flushPendingRef, eraserTrace, flushEraserRef,
                        wallVertexLastScreen, wallVertexSnapTarget, wallVertexDragWorldState,
                        displayWallsState, wallVertexDragState, baseWallsState, paintedWalls, vm,
                        textWorldChangeState, dimFirstState, dimFirstChangeState, projectIdState,
                        paintedAnnotations, annotationsMergedState, context, resources,
                    ),
                ),
        ) {
            // Draw order is grid, grid frame, network, annotations, first-point pin, vertex drag
            // marker, walls, station labels, draft and eraser trace. Each later item is painted
            // over the earlier ones.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val canvasPx = size
                // A canvas with zero or sub-pixel size draws nothing.
                if (canvasPx.width < 1f || canvasPx.height < 1f) return@Canvas
                drawPlanGrid(canvasPx, worldCenterE, worldCenterN, scalePxPerM, panPx, planGridStepM)
                // The bounds frame is drawn only when `visibleGridBoundsFromViewport` returns a
                // value.
                val gridBounds = visibleGridBoundsFromViewport(canvasPx, worldCenterE, worldCenterN, scalePxPerM, panPx)
                if (gridBounds != null) {
                    drawSketchGridBoundsFrame(gridBounds, canvasPx, worldCenterE, worldCenterN, scalePxPerM, panPx)
                }
                if (layerMode.showsSkeleton()) {
                    drawSurveyNetwork(canvasPx, stations, shots, worldCenterE, worldCenterN, scalePxPerM, panPx)
                }
                drawPlanAnnotations(annotationsMerged, canvasPx, worldCenterE, worldCenterN, scalePxPerM, panPx)
                // When `dimFirst` is set, it is marked with a cross whose arms reach 6 dp each
                // way. Its first value is east and its second is north.
                dimFirst?.let { (firstE, firstN) ->
                    val sx = worldToScreenX(firstE.toFloat(), canvasPx, worldCenterE, scalePxPerM, panPx)
                    val sy = worldToScreenY(firstN.toFloat(), canvasPx, worldCenterN, scalePxPerM, panPx)
                    val arm = 6.dp.toPx()
                    val pinColor = Color(0xFF80DEEA)
                    drawLine(
                        color = pinColor,
                        start = Offset(sx - arm, sy),
                        end = Offset(sx + arm, sy),
                        strokeWidth = 2.dp.toPx(),
                    )
                    drawLine(
                        color = pinColor,
                        start = Offset(sx, sy - arm),
                        end = Offset(sx, sy + arm),
                        strokeWidth = 2.dp.toPx(),
                    )
                }
                // Copied to a local val so the null check can smart-cast it.
                val dragging = wallVertexDrag
                if (dragging != null) {
                    val dragWorld = wallVertexDragWorld
                    if (dragWorld != null) {
                        // `TopoVertex.longitude` is projected with the east centre and `latitude`
                        // with the north centre, so they hold plan east and north in metres.
                        val dx = worldToScreenX(
                            dragging.vertex.longitude.toFloat(),
                            canvasPx,
                            worldCenterE,
                            scalePxPerM,
                            panPx,
                        )
                        val dy = worldToScreenY(
                            dragging.vertex.latitude.toFloat(),
                            canvasPx,
                            worldCenterN,
                            scalePxPerM,
                            panPx,
                        )
                        val wx = worldToScreenX(
                            dragWorld.longitude.toFloat(),
                            canvasPx,
                            worldCenterE,
                            scalePxPerM,
                            panPx,
                        )
                        val wy = worldToScreenY(
                            dragWorld.latitude.toFloat(),
                            canvasPx,
                            worldCenterN,
                            scalePxPerM,
                            panPx,
                        )
                        // The accent depends only on whether a snap target is set, not on its
                        // position.
                        val snapAccent = wallVertexSnapWorld != null
                        // Rubber-band line from the vertex's original spot to where it is being
                        // dragged. It turns thicker and green when snapping.
                        drawLine(
                            color = if (snapAccent) Color(0xFF69F0AE) else Color.White.copy(alpha = 0.45f),
                            start = Offset(dx, dy),
                            end = Offset(wx, wy),
                            strokeWidth = if (snapAccent) 3.dp.toPx() else 2.dp.toPx(),
                        )
                        drawCircle(
                            color = if (snapAccent) Color(0xFF69F0AE) else Color(0xFFFFEA00),
                            radius = 9.dp.toPx(),
                            center = Offset(wx, wy),
                            style = Stroke(2.5.dp.toPx()),
                        )
                        if (snapAccent) {
                            drawCircle(
                                color = Color(0xFF69F0AE).copy(alpha = 0.35f),
                                radius = 14.dp.toPx(),
                                center = Offset(wx, wy),
                            )
                        }
                    } else {
                        // A vertex is picked but has no drag position yet, so only its current
                        // spot is ringed.
                        drawCircle(
                            color = Color(0xFFFFEA00),
                            radius = 8.dp.toPx(),
                            center = Offset(
                                worldToScreenX(
                                    dragging.vertex.longitude.toFloat(),
                                    canvasPx,
                                    worldCenterE,
                                    scalePxPerM,
                                    panPx,
                                ),
                                worldToScreenY(
                                    dragging.vertex.latitude.toFloat(),
                                    canvasPx,
                                    worldCenterN,
                                    scalePxPerM,
                                    panPx,
                                ),
                            ),
                            style = Stroke(2.dp.toPx()),
                        )
                    }
                }
                // Walls are drawn after the network and annotations, so they sit on top. Polylines
                // without a layer id get a null layer colour. The skeleton-only mode hides them.
                if (layerMode.showsWalls()) displayWalls.forEach { polyline ->
                    val layerColor = polyline.layerId?.let { layerColorsByLayerId[it] }
                    drawWallPolyline(
                        polyline,
                        PlanSketchSurveyColors.wallStrokeColor(polyline, layerColor),
                        PlanSketchSurveyColors.wallFillColor(polyline),
                        canvasPx,
                        worldCenterE,
                        worldCenterN,
                        scalePxPerM,
                        panPx,
                    )
                }
                // Station labels are drawn after the walls so walls never cover them.
                if (showStationNumbers) {
                    drawSurveyStationLabels(canvasPx, stations, worldCenterE, worldCenterN, scalePxPerM, panPx)
                }
                // A draft needs at least two points to form a segment. A single point is not
                // drawn.
                if (draftStroke.size >= 2) {
                    val path = Path()
                    draftStroke.first().let { v ->
                        path.moveTo(
                            worldToScreenX(v.longitude.toFloat(), canvasPx, worldCenterE, scalePxPerM, panPx),
                            worldToScreenY(v.latitude.toFloat(), canvasPx, worldCenterN, scalePxPerM, panPx),
                        )
                    }
                    for (i in 1 until draftStroke.size) {
                        val v = draftStroke[i]
                        path.lineTo(
                            worldToScreenX(v.longitude.toFloat(), canvasPx, worldCenterE, scalePxPerM, panPx),
                            worldToScreenY(v.latitude.toFloat(), canvasPx, worldCenterN, scalePxPerM, panPx),
                        )
                    }
                    // The preview closes under the same rules as the commit: an AREA closes with 3
                    // or more points, and PENCIL or DASHED close only when `brush.strokeClosed` is
                    // set and there are 3 or more points.
                    if ((tool == PlanSketchTool.AREA && draftStroke.size >= 3) ||
                        ((tool == PlanSketchTool.PENCIL || tool == PlanSketchTool.DASHED) &&
                            brush.strokeClosed && draftStroke.size >= 3)
                    ) {
                        path.close()
                    }
                    if (tool == PlanSketchTool.AREA && draftStroke.size >= 3) {
                        // The fill index is clamped into the palette. With a last index of 5,
                        // index 9 becomes 5 and −1 becomes 0.
                        val fillIdx = brush.fillIndex.coerceIn(0, PlanAreaFillArgb.lastIndex)
                        drawPath(path, color = Color(PlanAreaFillArgb[fillIdx]))
                    }
                    // Dash pattern is 3× the stroke width on and 2× off, with minimums of 6 and 4
                    // px. A 4 px stroke gives 12 on and 8 off, and a 1 px stroke gives 6 and 4.
                    val dash = if (tool == PlanSketchTool.DASHED) {
                        PathEffect.dashPathEffect(
                            floatArrayOf((strokeWidthPx * 3f).coerceAtLeast(6f), (strokeWidthPx * 2f).coerceAtLeast(4f)),
                            0f,
                        )
                    } else {
                        null
                    }
                    drawPath(
                        path,
                        color = Color.White.copy(alpha = 0.55f),
                        style = Stroke(strokeWidthPx, pathEffect = dash),
                    )
                }
                // The eraser trace is drawn at 35% of the eraser width, as a thin guide rather
                // than the true erase footprint.
                if (eraserTrace.size >= 2) {
                    val epath = Path()
                    eraserTrace.first().let { v ->
                        epath.moveTo(
                            worldToScreenX(v.longitude.toFloat(), canvasPx, worldCenterE, scalePxPerM, panPx),
                            worldToScreenY(v.latitude.toFloat(), canvasPx, worldCenterN, scalePxPerM, panPx),
                        )
                    }
                    for (i in 1 until eraserTrace.size) {
                        val v = eraserTrace[i]
                        epath.lineTo(
                            worldToScreenX(v.longitude.toFloat(), canvasPx, worldCenterE, scalePxPerM, panPx),
                            worldToScreenY(v.latitude.toFloat(), canvasPx, worldCenterN, scalePxPerM, panPx),
                        )
                    }
                    drawPath(epath, color = Color(0xFFFF5252).copy(alpha = 0.65f), style = Stroke(eraserWidthPx * 0.35f))
                }
            }
            // Each joystick step adds its delta to the latest pan from the state holder.
            PlanSketchPanJoystick(
                onPanStep = { delta ->
                    onPanChange(panPxState.value + delta)
                },
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp),
            )
            // The buttons zoom by 1.25× and clamp to 4 to 400 px/m. For example, 320 goes to 400,
            // 380 is capped at 400, and zooming out from 4.8 stops at 4.
            PlanSketchZoomControls(
                onZoomIn = { onScaleChange((scalePxPerM * 1.25f).coerceAtMost(400f)) },
                onZoomOut = { onScaleChange((scalePxPerM / 1.25f).coerceAtLeast(4f)) },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
            )
            // The hint is the tool label followed by one of these: the draft point count ("· 3p");
            // otherwise the wall count, painted ones included ("· 2 murs"); otherwise, for drawing
            // tools while walls are hidden, the hidden-walls hint. If walls are hidden but some
            // exist, the count still wins.
            val hint = buildString {
                append(stringResource(planToolLabelRes(tool)))
                if (draftStroke.isNotEmpty()) {
                    append(" · ")
                    append(draftStroke.size)
                    append('p')
                } else if (displayWalls.isNotEmpty()) {
                    append(" · ")
                    append(displayWalls.size)
                    append(" mur")
                    if (displayWalls.size > 1) append('s')
                } else if (!layerMode.showsWalls() &&
                    (tool == PlanSketchTool.PENCIL || tool == PlanSketchTool.AREA || tool == PlanSketchTool.DASHED)
                ) {
                    append(" — ")
                    append(stringResource(R.string.plan_sketch_walls_hidden_hint))
                }
            }
            Text(
                text = hint,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 6.dp),
                color = Color(0xFFE8E8E8),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }

    // When the tab becomes inactive, the pending stroke and eraser trace are committed.
    LaunchedEffect(interactive) {
        // This uses this composition's captured parameters rather than the state holders. The
        // stroke is committed before the eraser trace, and the draft is cleared afterwards so
        // nothing is committed twice.
        if (!interactive) {
            flushPendingPlanSketchStroke(
                projectId,
                draftStroke.toList(),
                tool,
                brush,
                displayWalls,
                strokeLayerIds,
                layers,
                strokeWidthPx,
                DEFAULT_STROKE_CONTINUITY_SNAP_M,
                { paintedWalls.add(it) },
                vm,
            )
            draftStroke.clear()
            flushEraserRef.value()
        }
    }

    // Keyed on Unit, so it is registered once and its dispose block runs only when the tab leaves
    // composition.
    DisposableEffect(Unit) {
        // Leaving composition commits any pending stroke and eraser trace, through the flush
        // lambdas' refs, so with the values current then.
        onDispose {
            flushPendingRef.value()
            flushEraserRef.value()
        }
    }

    PlanSketchTextDialog(
        worldEastNorth = textWorld,
        textInput = textInput,
        onTextInputChange = onTextInputChange,
        onDismiss = {
            onTextWorldChange(null)
            onTextInputChange("")
        },
        onConfirm = { e, n, label ->
            projectId?.let { pid ->
                if (label.isNotBlank()) {
                    // A non-blank label is shown at once as a local annotation and then saved. The
                    // local copy is pruned when a persisted annotation with the same kind,
                    // coordinates and label arrives. A blank label or a missing project just
                    // closes the dialog.
                    paintedAnnotations.add(buildPlanTextAnnotation(pid, e, n, label))
                    vm.addTextAnnotation(pid, e, n, label)
                }
            }
            onTextWorldChange(null)
            onTextInputChange("")
        },
    )
}

/**
 * Moves a wall vertex: updates the local painted copy, then persists the move.
 * For a painted stroke, the matching persisted wall is found by the vertex position.
 */
internal fun applyPlanVertexMove(
    pick: PickedWallVertex,
    placed: TopoVertex,
    wallPolylines: List<TopoPolyline>,
    paintedWalls: SnapshotStateList<TopoPolyline>,
    vm: PlanSketchViewModel,
) {
    // The vertex's position before the move. Other polylines are matched against it by exact
    // coordinates at the same index `seq`.
    val old = pick.vertex
    val seq = pick.seq
    val polylineId = pick.polylineId

    // Replaces the painted polyline with this id with a copy holding `placed` at `seq`. It does
    // nothing if the id is not in the painted list.
    fun updatePainted() {
        val idx = paintedWalls.indexOfFirst { it.id == polylineId }
        if (idx >= 0) {
            paintedWalls[idx] = paintedWalls[idx].withVertexAt(seq, placed)
        }
    }

    // The painted copy is updated before any persistence, so the display moves at once.
    updatePainted()
    // For a painted stroke, the first persisted wall without the prefix whose vertex at `seq` sits
    // exactly at the old position gets the move. If none matches, the move stays local only.
    if (polylineId.startsWith("paint-plan-")) {
        val base = wallPolylines.firstOrNull { pl ->
            if (pl.id.startsWith("paint-plan-")) return@firstOrNull false
            val v = pl.vertices.getOrNull(seq)
            v != null && v.latitude == old.latitude && v.longitude == old.longitude
        }
        if (base != null) {
            vm.moveWallVertex(base.id, seq, old, placed)
        }
        return
    }
    // For a persisted wall, the move is saved by id. Any other painted polyline with a vertex
    // exactly at the old position at the same `seq` is moved too, so local copies follow.
    vm.moveWallVertex(polylineId, seq, old, placed)
    paintedWalls.forEachIndexed { i, pl ->
        if (pl.id != polylineId) {
            val v = pl.vertices.getOrNull(seq)
            if (v != null && v.latitude == old.latitude && v.longitude == old.longitude) {
                paintedWalls[i] = pl.withVertexAt(seq, placed)
            }
        }
    }
}

/**
 * Commits the pending stroke (pencil, dashed or area): shown locally at once, then saved.
 */
internal fun flushPendingPlanSketchStroke(
    projectId: String?,
    draftStroke: List<TopoVertex>,
    tool: PlanSketchTool,
    brush: PlanSketchBrushOptions,
    wallPolylines: List<TopoPolyline>,
    strokeLayerIds: List<String>,
    layers: List<TopoLayer>,
    strokeWidthPx: Float,
    continuitySnapM: Double,
    onStrokePainted: (TopoPolyline) -> Unit,
    vm: PlanSketchViewModel,
) {
    // Without a project nothing is committed. Clearing the draft is left to the caller.
    val pid = projectId ?: return
    // The local polyline takes its layer id from the brush colour index. The view-model calls
    // below receive the colour index itself.
    val layerId = planSketchStrokeLayerId(brush.colorIndex, strokeLayerIds, layers)
    when (tool) {
        PlanSketchTool.PENCIL, PlanSketchTool.DASHED -> {
            // A stroke needs at least two points, so a one-point tap commits nothing.
            if (draftStroke.size >= 2) {
                // Continuity snapping to existing walls applies only to PENCIL with
                // `strokeContinuity` set. DASHED strokes are kept as drawn.
                val stroke = if (brush.strokeContinuity && tool == PlanSketchTool.PENCIL) {
                    applyStrokeContinuity(draftStroke, wallPolylines, continuitySnapM)
                } else {
                    draftStroke
                }
                // `closed` is decided from the raw draft's point count, even when the continuity
                // step has adjusted the points.
                val polyline = buildPlanSketchStrokePolyline(
                    projectId = pid,
                    layerId = layerId,
                    points = stroke,
                    strokeWidthPx = strokeWidthPx,
                    closed = brush.strokeClosed && draftStroke.size >= 3,
                    strokeDashed = tool == PlanSketchTool.DASHED,
                )
                // The stroke is first added to the local painted list, then sent to the view model
                // with the same points and flags.
                onStrokePainted(polyline)
                vm.commitWallStroke(
                    pid,
                    stroke,
                    brush.colorIndex,
                    strokeWidthPx,
                    brush.strokeClosed && draftStroke.size >= 3,
                    tool == PlanSketchTool.DASHED,
                )
            }
        }
        PlanSketchTool.AREA -> {
            // An area needs at least three points. It is always closed and never dashed, and
            // continuity snapping is not applied.
            if (draftStroke.size >= 3) {
                // The fill index is clamped the same way as in the on-screen preview, so the
                // committed fill matches what was drawn.
                val fillIdx = brush.fillIndex.coerceIn(0, PlanAreaFillArgb.lastIndex)
                val fillArgb = PlanAreaFillArgb[fillIdx]
                val polyline = buildPlanSketchStrokePolyline(
                    projectId = pid,
                    layerId = layerId,
                    points = draftStroke,
                    strokeWidthPx = strokeWidthPx,
                    closed = true,
                    strokeDashed = false,
                    areaFillArgb = fillArgb,
                )
                onStrokePainted(polyline)
                vm.commitAreaStroke(
                    pid,
                    draftStroke,
                    brush.colorIndex,
                    strokeWidthPx,
                    fillArgb,
                )
            }
        }
        else -> {}
    }
}
