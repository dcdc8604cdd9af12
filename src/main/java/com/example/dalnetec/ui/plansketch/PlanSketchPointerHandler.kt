/*
 * Turns pointer gestures on the plan sketch canvas into pan and zoom changes, drawn strokes,
 * eraser traces, wall vertex moves, text and dimension placement, or deletions, depending on the
 * tool. invoke checks the canvas, then starts exactly one gesture loop chosen by the tool. Every
 * screen position goes through screenToVertex: it is converted to world east/north with the
 * current center, scale and pan, then snapped to survey stations. The State references are read at
 * event time, so a running loop sees the latest viewport and snap settings. Results go to snapshot
 * lists, MutableState fields, callbacks or the view model.
 */
package com.example.dalnetec.ui.plansketch

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex
import kotlin.math.abs
import kotlin.math.hypot

/** Pointer input handling for the plan sketch canvas, dispatched by the active tool. */
internal class PlanSketchPointerHandler(
    private val interactive: Boolean,
    private val tool: PlanSketchTool,
    private val vertexPickRadiusMRef: androidx.compose.runtime.State<Double>,
    private val onPanChange: (Offset) -> Unit,
    private val panRef: androidx.compose.runtime.State<Offset>,
    private val scaleRef: androidx.compose.runtime.State<Float>,
    private val worldCenterERef: androidx.compose.runtime.State<Float>,
    private val worldCenterNRef: androidx.compose.runtime.State<Float>,
    private val onScaleChange: (Float) -> Unit,
    private val layerModeRef: androidx.compose.runtime.State<PlanDisplayLayerMode>,
    private val onLayerModeChange: (PlanDisplayLayerMode) -> Unit,
    private val draftStroke: androidx.compose.runtime.snapshots.SnapshotStateList<TopoVertex>,
    private val stationsRef: androidx.compose.runtime.State<List<SurveyStation>>,
    private val snapEnabledRef: androidx.compose.runtime.State<Boolean>,
    private val snapThMRef: androidx.compose.runtime.State<Double>,
    private val flushDraftRef: androidx.compose.runtime.State<() -> Unit>,
    private val eraserTrace: androidx.compose.runtime.snapshots.SnapshotStateList<TopoVertex>,
    private val flushEraserRef: androidx.compose.runtime.State<() -> Unit>,
    private val editLastScreen: MutableState<Offset?>,
    private val editSnapTarget: MutableState<WallSnapTarget?>,
    private val editDragVertex: MutableState<TopoVertex?>,
    private val editableWallsRef: androidx.compose.runtime.State<List<TopoPolyline>>,
    private val editPick: MutableState<PickedWallVertex?>,
    private val wallPolylinesRef: androidx.compose.runtime.State<List<TopoPolyline>>,
    private val paintedWalls: androidx.compose.runtime.snapshots.SnapshotStateList<TopoPolyline>,
    private val vm: PlanSketchViewModel,
    private val onTextWorldChangeRef: androidx.compose.runtime.State<((Pair<Double, Double>?) -> Unit)>,
    private val dimFirstRef: androidx.compose.runtime.State<Pair<Double, Double>?>,
    private val onDimFirstChangeRef: androidx.compose.runtime.State<((Pair<Double, Double>?) -> Unit)>,
    private val projectIdRef: androidx.compose.runtime.State<String?>,
    private val paintedAnnotations: androidx.compose.runtime.snapshots.SnapshotStateList<com.example.dalnetec.data.PlanSketchAnnotation>,
    private val planAnnotationsRef: androidx.compose.runtime.State<List<com.example.dalnetec.data.PlanSketchAnnotation>>,
    private val context: android.content.Context,
    private val resources: android.content.res.Resources,
) : PointerInputEventHandler {
    // The canvas size is captured once here, so every conversion in this run uses that size. The
    // when picks one branch by tool, and a tool not listed installs no gesture loop.
    override suspend fun PointerInputScope.invoke() {
        val scope = this
        // With no interaction, or a zero-width or zero-height canvas, the handler returns before
        // any loop starts, so no gestures are handled.
        if (!interactive || scope.size.width < 1 || scope.size.height < 1) return
        val size = Size(scope.size.width.toFloat(), scope.size.height.toFloat())
        when {
            tool == PlanSketchTool.PAN -> {
                // Each pan/zoom event first moves the pan by the drag delta, then zooms around the
                // gesture centroid. applyPinchZoom reads panRef again for its own pan update.
                scope.sketchPanZoomLoop { centroid, pan, zoom ->
                    onPanChange(panRef.value + pan)
                    applyPinchZoom(
                        scaleRef, size, worldCenterERef, worldCenterNRef, panRef, onPanChange,
                        onScaleChange, centroid, zoom,
                    )
                }
            }
            // The pencil, dashed and area tools share one loop: drag start clears draftStroke and
            // adds the first point, each drag adds thinned points, and end or cancel calls the
            // same flush callback.
            tool == PlanSketchTool.PENCIL || tool == PlanSketchTool.DASHED || tool == PlanSketchTool.AREA -> {
                scope.sketchDragLoop(
                    onDragStart = { pos ->
                        if (!layerModeRef.value.showsWalls()) {
                            // Drawing while the layer mode hides walls switches the display to
                            // BOTH first, so the new stroke is visible.
                            onLayerModeChange(PlanDisplayLayerMode.BOTH)
                        }
                        draftStroke.clear()
                        draftStroke.appendDraft(
                            size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                            stationsRef, snapEnabledRef, snapThMRef, pos,
                        )
                    },
                    onDrag = { pos ->
                        draftStroke.appendDraft(
                            size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                            stationsRef, snapEnabledRef, snapThMRef, pos,
                        )
                    },
                    onDragEnd = { flushDraftRef.value.invoke() },
                    onDragCancel = { flushDraftRef.value.invoke() },
                )
            }
            // This mirrors the drawing branch but collects into eraserTrace, with the coarser 0.03
            // spacing, and hands the trace to flushEraserRef on end or cancel.
            tool == PlanSketchTool.ERASER -> {
                scope.sketchDragLoop(
                    onDragStart = { pos ->
                        eraserTrace.clear()
                        eraserTrace.appendEraser(
                            size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                            stationsRef, snapEnabledRef, snapThMRef, pos,
                        )
                    },
                    onDrag = { pos ->
                        eraserTrace.appendEraser(
                            size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                            stationsRef, snapEnabledRef, snapThMRef, pos,
                        )
                    },
                    onDragEnd = { flushEraserRef.value.invoke() },
                    onDragCancel = { flushEraserRef.value.invoke() },
                )
            }
            // Both snap radii are computed once when the loop starts. A later change to the pick
            // radius only affects the initial vertex pick in onDragStart, which reads the state
            // afresh.
            tool == PlanSketchTool.EDIT_VERTEX -> {
                // Both radii are derived from the vertex pick radius. For example, a radius of 0.5
                // gives a vertex snap radius of 0.675 m and an edge snap radius of 0.45 m.
                val vertexSnapM = vertexPickRadiusMRef.value * 1.35
                val edgeSnapM = vertexPickRadiusMRef.value * 0.9
                // Drag start picks the nearest editable wall vertex within the pick radius. Drag
                // moves update the preview state. Drag end recomputes the position from the last
                // screen point and commits it. Cancel only clears state. When the start finds no
                // vertex, editPick stays null and the later drag and end steps do nothing.
                scope.sketchDragLoop(
                    onDragStart = { pos ->
                        editLastScreen.value = pos
                        editSnapTarget.value = null
                        editDragVertex.value = null
                        val vertex = screenToVertex(
                            size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                            stationsRef, snapEnabledRef, snapThMRef, pos,
                        )
                        val pick = nearestWallVertex(
                            editableWallsRef.value,
                            vertex.longitude,
                            vertex.latitude,
                            vertexPickRadiusMRef.value,
                        )
                        editPick.value = pick
                        if (pick != null) editDragVertex.value = pick.vertex
                    },
                    onDrag = { pos ->
                        editLastScreen.value = pos
                        editPick.value?.let { pick ->
                            val vertex = screenToVertex(
                                size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                                stationsRef, snapEnabledRef, snapThMRef, pos,
                            )
                            // The picked vertex's polyline id and sequence number are passed with
                            // the pointer position, so the search is tied to the vertex being
                            // moved. The larger vertex radius and the smaller edge radius bound
                            // the match.
                            val snap = findWallSnapTarget(
                                editableWallsRef.value,
                                pick.polylineId,
                                pick.seq,
                                vertex.longitude,
                                vertex.latitude,
                                vertexSnapM,
                                edgeSnapM,
                            )
                            // editSnapTarget and editDragVertex are the preview of the move.
                            // editDragVertex holds the position after snapping to the wall target
                            // and to stations.
                            editSnapTarget.value = snap
                            editDragVertex.value = resolveMovedVertexPosition(
                                vertex.longitude,
                                vertex.latitude,
                                snap,
                                stationsRef.value,
                                snapEnabledRef.value,
                                snapThMRef.value,
                            )
                        }
                    },
                    onDragEnd = {
                        editPick.value?.let { pick ->
                            editLastScreen.value?.let { pos ->
                                val vertex = screenToVertex(
                                    size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                                    stationsRef, snapEnabledRef, snapThMRef, pos,
                                )
                                // The final position is recomputed from editLastScreen rather than
                                // taken from editDragVertex, using current state. When no drag
                                // event occurred, this is the start position, so the vertex can
                                // still move to its snapped location.
                                val snap = findWallSnapTarget(
                                    editableWallsRef.value,
                                    pick.polylineId,
                                    pick.seq,
                                    vertex.longitude,
                                    vertex.latitude,
                                    vertexSnapM,
                                    edgeSnapM,
                                )
                                // This is the same resolution as the preview, so the committed
                                // point matches what was last shown for that screen position.
                                val resolved = resolveMovedVertexPosition(
                                    vertex.longitude,
                                    vertex.latitude,
                                    snap,
                                    stationsRef.value,
                                    snapEnabledRef.value,
                                    snapThMRef.value,
                                )
                                // These are the grid bounds of the visible viewport at release
                                // time. The function can return null.
                                val draw = worldCenterERef.drawBounds(
                                    worldCenterNRef, scaleRef, panRef, size,
                                )
                                // The move is applied only when vertexInsideGridBounds returns a
                                // vertex. A null result drops the move, but the state below is
                                // still cleared.
                                vertexInsideGridBounds(
                                    resolved.longitude,
                                    resolved.latitude,
                                    draw,
                                )?.let { final ->
                                    applyPlanVertexMove(
                                        pick, final, wallPolylinesRef.value, paintedWalls, vm,
                                    )
                                }
                            }
                        }
                        editPick.value = null
                        editLastScreen.value = null
                        editSnapTarget.value = null
                        editDragVertex.value = null
                    },
                    onDragCancel = {
                        editPick.value = null
                        editLastScreen.value = null
                        editSnapTarget.value = null
                        editDragVertex.value = null
                    },
                )
            }
            // Each tap passes the snapped world point to the text callback as a
            // longitude-to-latitude pair. Placing the text is left to that callback.
            tool == PlanSketchTool.TEXT -> {
                scope.sketchTapForever { pos ->
                    val vertex = screenToVertex(
                        size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                        stationsRef, snapEnabledRef, snapThMRef, pos,
                    )
                    // The callback is read from its State on every tap, so a replaced callback
                    // takes effect without restarting the loop.
                    onTextWorldChangeRef.value.invoke(vertex.longitude to vertex.latitude)
                }
            }
            // Dimensions take two taps. The first tap stores a point through onDimFirstChangeRef,
            // and the second measures from it and resets the stored point.
            tool == PlanSketchTool.DIMENSION -> {
                scope.sketchTapForever { pos ->
                    val vertex = screenToVertex(
                        size, worldCenterERef, worldCenterNRef, scaleRef, panRef,
                        stationsRef, snapEnabledRef, snapThMRef, pos,
                    )
                    val longitude = vertex.longitude
                    val latitude = vertex.latitude
                    val first = dimFirstRef.value
                    // dimFirstRef is read at tap time. Only a null value starts a new measurement.
                    if (first == null) {
                        onDimFirstChangeRef.value.invoke(longitude to latitude)
                    } else {
                        // The stored first point is cleared before the annotation is built, so the
                        // next tap always starts a new pair, even when no project is set.
                        onDimFirstChangeRef.value.invoke(null)
                        // The distance is the planar Euclidean distance between the two snapped
                        // world points. For example, (0, 0) to (3, 4) gives 5.0.
                        val meters = hypot(longitude - first.first, latitude - first.second)
                        // Without a project id, the measurement is discarded after clearing the
                        // first point.
                        val projectId = projectIdRef.value
                        if (projectId != null) {
                            // The distance is formatted with two decimals. For example, 5.0
                            // becomes "5.00 m" and 2.345 becomes "2.35 m" or "2.34 m", depending
                            // on rounding of the double.
                            val label = "%.2f m".format(meters)
                            // The annotation is added to paintedAnnotations with the raw meters.
                            // The view model call below receives the formatted label instead.
                            paintedAnnotations.add(
                                buildPlanDimensionAnnotation(
                                    projectId, first.first, first.second, longitude, latitude,
                                    meters,
                                ),
                            )
                            vm.addDimensionAnnotation(
                                projectId, first.first, first.second, longitude, latitude, label,
                            )
                        }
                    }
                }
            }
            // Each tap hit-tests annotations and editable walls at the screen point, using plain
            // viewport values rather than snapped coordinates.
            tool == PlanSketchTool.DELETE -> {
                scope.sketchTapForever { pos ->
                    val hit = pickPlanDeletableAtScreen(
                        planAnnotationsRef.value,
                        editableWallsRef.value,
                        pos,
                        size,
                        worldCenterERef.value,
                        worldCenterNRef.value,
                        scaleRef.value,
                        panRef.value,
                    )
                    // A hit is passed to the view model for deletion. A miss only shows a short
                    // toast and changes nothing.
                    if (hit != null) {
                        vm.deleteDeletable(hit)
                    } else {
                        Toast.makeText(
                            context,
                            resources.getString(R.string.plan_sketch_delete_miss),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            }
        }
    }

    // Reads the station list, the snap flag and the threshold at call time, then delegates the
    // snapping decision to snapWorldToStations.
    private fun androidx.compose.runtime.State<List<SurveyStation>>.snap(
        snapEnabled: androidx.compose.runtime.State<Boolean>,
        snapThM: androidx.compose.runtime.State<Double>,
        e: Double,
        n: Double,
    ): TopoVertex = snapWorldToStations(e, n, value, snapEnabled.value, snapThM.value)

    // The receiver is the world-center-east state. The other viewport states are passed in to
    // produce the visible grid bounds for the current pan and scale.
    private fun androidx.compose.runtime.State<Float>.drawBounds(
        nRef: androidx.compose.runtime.State<Float>,
        scaleRef: androidx.compose.runtime.State<Float>,
        panRef: androidx.compose.runtime.State<Offset>,
        size: Size,
    ): PlanBounds? = visibleGridBoundsFromViewport(
        size = size,
        worldCenterE = value,
        worldCenterN = nRef.value,
        scalePxPerM = scaleRef.value,
        panPx = panRef.value,
    )

    // Forwards straight to snap with the same arguments. screenToVertex reaches snapping only
    // through this.
    private fun androidx.compose.runtime.State<List<SurveyStation>>.drawVertex(
        snapEnabled: androidx.compose.runtime.State<Boolean>,
        snapThM: androidx.compose.runtime.State<Double>,
        e: Double,
        n: Double,
    ): TopoVertex = snap(snapEnabled, snapThM, e, n)

    // Zooms about the gesture centroid by adjusting the pan, so the world point under the fingers
    // stays under them. The pan is reported first, then the scale.
    private fun applyPinchZoom(
        scaleRef: androidx.compose.runtime.State<Float>,
        size: Size,
        worldCenterERef: androidx.compose.runtime.State<Float>,
        worldCenterNRef: androidx.compose.runtime.State<Float>,
        panRef: androidx.compose.runtime.State<Offset>,
        onPanChange: (Offset) -> Unit,
        onScaleChange: (Float) -> Unit,
        centroid: Offset,
        zoom: Float,
    ) {
        val oldScale = scaleRef.value
        // Near-unity zoom factors are ignored. For example, 1.0005 returns without touching pan or
        // scale, so tiny pinch noise does not shift the view.
        if (abs(zoom - 1f) <= 0.001f) return
        // The scale is clamped to 4–400 px per meter. For example, 300 × 2 = 600 becomes 400, and
        // the pan correction below then uses the clamped value.
        val newScale = (oldScale * zoom).coerceIn(4f, 400f)
        // The world point under the centroid is found with the old scale, before anything changes.
        val (e, n) = screenToWorldEn(
            centroid, size, worldCenterERef.value, worldCenterNRef.value, oldScale, panRef.value,
        )
        val relE = e - worldCenterERef.value
        val relN = n - worldCenterNRef.value
        val pan = panRef.value
        // The pan shift is proportional to the point's offset from the world center and to the
        // scale change. For example, relE = 2, relN = 1 and a scale going from 10 to 20 add −20 to
        // x and +10 to y. East and north use opposite signs.
        val nextPan = Offset(
            x = pan.x + relE * (oldScale - newScale),
            y = pan.y + relN * (newScale - oldScale),
        )
        onPanChange(nextPan)
        onScaleChange(newScale)
    }

    // Converts a screen point to Float world east/north, widens it to Double and snaps it to
    // stations. Every tool except pan and delete gets its world points this way.
    private fun screenToVertex(
        size: Size,
        worldCenterERef: androidx.compose.runtime.State<Float>,
        worldCenterNRef: androidx.compose.runtime.State<Float>,
        scaleRef: androidx.compose.runtime.State<Float>,
        panRef: androidx.compose.runtime.State<Offset>,
        stationsRef: androidx.compose.runtime.State<List<SurveyStation>>,
        snapEnabledRef: androidx.compose.runtime.State<Boolean>,
        snapThMRef: androidx.compose.runtime.State<Double>,
        screen: Offset,
    ): TopoVertex {
        val (e, n) = screenToWorldEn(
            screen, size, worldCenterERef.value, worldCenterNRef.value, scaleRef.value, panRef.value,
        )
        return stationsRef.drawVertex(snapEnabledRef, snapThMRef, e.toDouble(), n.toDouble())
    }

    // Appends a snapped point to the draft stroke only when it is more than 0.02 world units from
    // the last point. This thins dense touch samples.
    private fun androidx.compose.runtime.snapshots.SnapshotStateList<TopoVertex>.appendDraft(
        size: Size,
        worldCenterERef: androidx.compose.runtime.State<Float>,
        worldCenterNRef: androidx.compose.runtime.State<Float>,
        scaleRef: androidx.compose.runtime.State<Float>,
        panRef: androidx.compose.runtime.State<Offset>,
        stationsRef: androidx.compose.runtime.State<List<SurveyStation>>,
        snapEnabledRef: androidx.compose.runtime.State<Boolean>,
        snapThMRef: androidx.compose.runtime.State<Double>,
        screen: Offset,
    ) {
        val vertex = screenToVertex(
            size, worldCenterERef, worldCenterNRef, scaleRef, panRef, stationsRef,
            snapEnabledRef, snapThMRef, screen,
        )
        // An empty list always takes the point, so the first drag position is never dropped.
        val last = lastOrNull()
        // For example, with the last point at (0, 0), a point at (0.01, 0.01) is about 0.014 away
        // and is skipped, while (0.02, 0.01) is about 0.022 away and is added.
        if (last == null ||
            hypot(vertex.longitude - last.longitude, vertex.latitude - last.latitude) > 0.02
        ) {
            add(vertex)
        }
    }

    // Works like appendDraft but with a 0.03 spacing, so eraser traces keep fewer points than
    // drawn strokes.
    private fun androidx.compose.runtime.snapshots.SnapshotStateList<TopoVertex>.appendEraser(
        size: Size,
        worldCenterERef: androidx.compose.runtime.State<Float>,
        worldCenterNRef: androidx.compose.runtime.State<Float>,
        scaleRef: androidx.compose.runtime.State<Float>,
        panRef: androidx.compose.runtime.State<Offset>,
        stationsRef: androidx.compose.runtime.State<List<SurveyStation>>,
        snapEnabledRef: androidx.compose.runtime.State<Boolean>,
        snapThMRef: androidx.compose.runtime.State<Double>,
        screen: Offset,
    ) {
        val vertex = screenToVertex(
            size, worldCenterERef, worldCenterNRef, scaleRef, panRef, stationsRef,
            snapEnabledRef, snapThMRef, screen,
        )
        val last = lastOrNull()
        // For example, with the last point at (0, 0), a point 0.025 away is skipped here although
        // appendDraft would keep it.
        if (last == null ||
            hypot(vertex.longitude - last.longitude, vertex.latitude - last.latitude) > 0.03
        ) {
            add(vertex)
        }
    }
}
