/*
 * Turns touch gestures on the profile canvas into edits, running one gesture loop chosen by the
 * tool. Each screen position becomes world S and Z through screenToWorldEn, using centre, scale
 * and pan read from State at that moment. Pan and pinch push new values out through callbacks.
 * Drawing and eraser drags collect thinned vertices into shared lists, which the flush callbacks
 * consume on drag end or cancel. Taps place text, measure dimensions or delete annotations through
 * the view model, and the dimension tool's first point is held by the caller between taps.
 */
package com.example.dalnetec.ui.plansketch

import android.content.Context
import android.content.res.Resources
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.dalnetec.R
import com.example.dalnetec.data.ProfileSketchAnnotation
import com.example.dalnetec.data.TopoVertex
import kotlin.math.abs
import kotlin.math.hypot

/**
 * tool and interactive are fixed for an instance, while view values arrive through State objects
 * and are read again at each event.
 */
internal class ProfileSketchWorkTabPointerHandler(
    private val interactive: Boolean,
    private val tool: ProfileSketchTool,
    private val onPanChange: (Offset) -> Unit,
    private val panRef: State<Offset>,
    private val scaleRef: State<Float>,
    private val centerSRef: State<Float>,
    private val centerZRef: State<Float>,
    private val onScaleChange: (Float) -> Unit,
    private val draftStroke: SnapshotStateList<TopoVertex>,
    private val flushDraftRef: State<() -> Unit>,
    private val eraserTrace: SnapshotStateList<TopoVertex>,
    private val flushEraserRef: State<() -> Unit>,
    private val onTextWorldChange: (Pair<Double, Double>) -> Unit,
    private val dimFirstRef: State<Pair<Double, Double>?>,
    private val onDimFirstChange: (Pair<Double, Double>?) -> Unit,
    private val projectIdRef: State<String?>,
    private val vm: ProfileSketchViewModel,
    private val profileAnnotationsRef: State<List<ProfileSketchAnnotation>>,
    private val context: Context,
    private val resources: Resources,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
                    // When interaction is off or the canvas has no area, no loop starts and
                    // touches are ignored.
                    if (!interactive || size.width < 1 || size.height < 1) return
                    // The size is captured once here, so every conversion in the loop uses the
                    // size from when the loop started.
                    val sz = Size(size.width.toFloat(), size.height.toFloat())
                    when (tool) {
                        ProfileSketchTool.PAN -> {
                                // Pan is applied first and zoom second, and applyPinchZoom reads
                                // pan through its State rather than a captured value.
                                sketchPanZoomLoop { centroid, pan, zoom ->
                                    onPanChange(panRef.value + pan)
                                    applyPinchZoom(
                                        scaleRef,
                                        sz,
                                        centerSRef,
                                        centerZRef,
                                        panRef,
                                        onPanChange,
                                        onScaleChange,
                                        centroid,
                                        zoom,
                                    )
                                }
                        }
                        ProfileSketchTool.PENCIL, ProfileSketchTool.DASHED, ProfileSketchTool.AREA -> {
                            // onDragStart drops any previous draft. Both onDragEnd and onDragCancel
                            // flush, so an interrupted stroke is still committed.
                            sketchDragLoop(
                                onDragStart = { off ->
                                    draftStroke.clear()
                                    appendDraft(draftStroke, sz, centerSRef, centerZRef, scaleRef, panRef, off)
                                },
                                onDrag = { pos ->
                                    appendDraft(draftStroke, sz, centerSRef, centerZRef, scaleRef, panRef, pos)
                                },
                                onDragEnd = { flushDraftRef.value() },
                                onDragCancel = { flushDraftRef.value() },
                            )
                        }
                        // Uses the same drag pattern as drawing, but points go to eraserTrace with
                        // coarser spacing and the eraser flush consumes them.
                        ProfileSketchTool.ERASER -> {
                            sketchDragLoop(
                                onDragStart = { off ->
                                    eraserTrace.clear()
                                    appendEraser(eraserTrace, sz, centerSRef, centerZRef, scaleRef, panRef, off)
                                },
                                onDrag = { pos ->
                                    appendEraser(eraserTrace, sz, centerSRef, centerZRef, scaleRef, panRef, pos)
                                },
                                onDragEnd = { flushEraserRef.value() },
                                onDragCancel = { flushEraserRef.value() },
                            )
                        }
                        ProfileSketchTool.TEXT -> {
                            sketchTapLoop { off ->
                                val v = screenToVertex(sz, centerSRef, centerZRef, scaleRef, panRef, off)
                                // The pair is S then Z, which undoes the swap made in
                                // screenToVertex.
                                onTextWorldChange(v.longitude to v.latitude)
                            }
                        }
                        ProfileSketchTool.DIMENSION -> {
                            sketchTapLoop { off ->
                                val v = screenToVertex(sz, centerSRef, centerZRef, scaleRef, panRef, off)
                                // The first point is read through its State at each tap, so the
                                // second tap sees the point the first one stored.
                                val first = dimFirstRef.value
                                // The first tap stores the point. The second measures from it and
                                // clears it, so a third tap starts a new dimension.
                                if (first == null) {
                                    onDimFirstChange(v.longitude to v.latitude)
                                } else {
                                    val (fx, fy) = first
                                    // The point is cleared before saving, so the pair resets even
                                    // when no project is open.
                                    onDimFirstChange(null)
                                    // This is the straight-line distance in world units: (0, 0) to
                                    // (3, 4) gives 5.0 and the label "5.00 m". String.format uses
                                    // the default locale, so the decimal separator can vary.
                                    val meters = hypot(v.longitude - fx, v.latitude - fy)
                                    val pid = projectIdRef.value
                                    // Without a project id, the measured dimension is dropped.
                                    if (pid != null) {
                                        vm.addDimensionAnnotation(
                                            pid,
                                            fx,
                                            fy,
                                            v.longitude,
                                            v.latitude,
                                            String.format("%.2f m", meters),
                                        )
                                    }
                                }
                            }
                        }
                        ProfileSketchTool.DELETE_ANNOTATION -> {
                            // Hit testing uses the annotation list and view values current at this
                            // tap.
                            sketchTapLoop { off ->
                                val hit =
                                    pickProfileAnnotationAtScreen(
                                        annotations = profileAnnotationsRef.value,
                                        tap = off,
                                        size = sz,
                                        centerS = centerSRef.value,
                                        centerZ = centerZRef.value,
                                        scalePxPerM = scaleRef.value,
                                        panPx = panRef.value,
                                    )
                                if (hit != null) {
                                    vm.deleteProfileAnnotation(hit.id)
                                } else {
                                    // A miss shows a short toast and deletes nothing.
                                    Toast
                                        .makeText(
                                            context,
                                            resources.getString(R.string.profile_sketch_delete_miss),
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                }
                            }
                        }
                    }
    }

    /** Zooms about the pinch centroid by shifting the pan so the world point under it stays put. */
    private fun applyPinchZoom(
        scale: State<Float>,
        size: Size,
        centerS: State<Float>,
        centerZ: State<Float>,
        pan: State<Offset>,
        onPanChange: (Offset) -> Unit,
        onScaleChange: (Float) -> Unit,
        centroid: Offset,
        zoomFactor: Float,
    ) {
        val oldScale = scale.value
        // Factors within 0.001 of 1 return early, so near-idle pinch frames change no state.
        if (abs(zoomFactor - 1f) <= 0.001f) return
        // Scale stays within 2 to 200. For example, 150 zoomed by 2 gives 200, not 300.
        val newScale = (oldScale * zoomFactor).coerceIn(2f, 200f)
        // The world point under the centroid is computed with the old scale, before anything
        // changes.
        val (s, z) = screenToWorldEn(centroid, size, centerS.value, centerZ.value, oldScale, pan.value)
        val relS = s - centerS.value
        val relZ = z - centerZ.value
        val p = pan.value
        // Example: relS = 1, scale 10 to 20 moves pan.x by -10 px. The y term has the opposite
        // sign, matching an inverted vertical axis.
        val newPan =
            Offset(
                p.x + relS * (oldScale - newScale),
                p.y + relZ * (newScale - oldScale),
            )
        // Pan is set before scale, and both go through the caller's callbacks.
        onPanChange(newPan)
        onScaleChange(newScale)
    }

    /**
     * Converts a screen position to a vertex using the view values current at the call.
     */
    private fun screenToVertex(
        size: Size,
        centerS: State<Float>,
        centerZ: State<Float>,
        scale: State<Float>,
        pan: State<Offset>,
        pos: Offset,
    ): TopoVertex {
        val (s, z) =
            screenToWorldEn(pos, size, centerS.value, centerZ.value, scale.value, pan.value)
        // TopoVertex takes latitude first, so Z goes before S.
        return TopoVertex(z.toDouble(), s.toDouble())
    }

    private fun appendDraft(
        list: SnapshotStateList<TopoVertex>,
        size: Size,
        centerS: State<Float>,
        centerZ: State<Float>,
        scale: State<Float>,
        pan: State<Offset>,
        pos: Offset,
    ) {
        val v = screenToVertex(size, centerS, centerZ, scale, pan, pos)
        val last = list.lastOrNull()
        // Points within 0.02 world units of the last kept point are skipped, while a stroke's
        // first point is always kept. For example, with the last point at (1.00, 2.00), a new
        // point at (1.01, 2.01) lies about 0.014 away and is dropped.
        if (last != null && hypot(v.longitude - last.longitude, v.latitude - last.latitude) <= 0.02) return
        list.add(v)
    }

    private fun appendEraser(
        list: SnapshotStateList<TopoVertex>,
        size: Size,
        centerS: State<Float>,
        centerZ: State<Float>,
        scale: State<Float>,
        pan: State<Offset>,
        pos: Offset,
    ) {
        val v = screenToVertex(size, centerS, centerZ, scale, pan, pos)
        val last = list.lastOrNull()
        // Eraser points use a coarser 0.03 spacing. A move of 0.025 is dropped here but would be
        // kept by appendDraft.
        if (last != null && hypot(v.longitude - last.longitude, v.latitude - last.latitude) <= 0.03) return
        list.add(v)
    }
}

/**
 * Runs the profile canvas gesture loop of [tool] inside [scope]: the body of the tab's
 * `pointerInput`, handed to [ProfileSketchWorkTabPointerHandler].
 */
internal suspend fun profileSketchPointerInput(
    scope: PointerInputScope,
    interactive: Boolean,
    tool: ProfileSketchTool,
    onPanChange: (Offset) -> Unit,
    panPx: State<Offset>,
    scalePxPerM: State<Float>,
    centerS: State<Float>,
    centerZ: State<Float>,
    onScaleChange: (Float) -> Unit,
    draftStroke: SnapshotStateList<TopoVertex>,
    onFlush: State<() -> Unit>,
    eraserTrace: SnapshotStateList<TopoVertex>,
    onEraseFlush: State<() -> Unit>,
    onTextWorldChange: (Pair<Double, Double>?) -> Unit,
    dimFirst: State<Pair<Double, Double>?>,
    onDimFirstChange: (Pair<Double, Double>?) -> Unit,
    projectId: State<String?>,
    vm: ProfileSketchViewModel,
    annotations: State<List<ProfileSketchAnnotation>>,
    context: Context,
    res: Resources,
) {
    // A new handler is built on every call, taking the current tool and references.
    val handler = ProfileSketchWorkTabPointerHandler(
        interactive, tool, onPanChange, panPx, scalePxPerM, centerS, centerZ, onScaleChange,
        draftStroke, onFlush, eraserTrace, onEraseFlush, onTextWorldChange, dimFirst,
        onDimFirstChange, projectId, vm, annotations, context, res,
    )
    // invoke is a PointerInputScope extension declared inside the handler. with supplies the
    // handler as receiver, and scope.invoke() supplies the scope.
    with(handler) { scope.invoke() }
}
