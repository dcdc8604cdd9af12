/*
 * Commits whatever is still pending on the profile sketch when the effect that returns this object
 * is disposed. dispose first passes a copy of the draft stroke, along with the style settings
 * captured at construction, to flushPendingProfileSketchStroke and clears the draft. If an eraser
 * trace is pending, it then sends that trace to the view model for erasing and clears it as well.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex

internal class ProfileSketchWorkTabDisposer(
    private val projectId: String,
    private val draftStroke: SnapshotStateList<TopoVertex>,
    private val tool: ProfileSketchTool,
    private val profilePolylines: List<TopoPolyline>,
    private val colorIndex: Int,
    private val fillIndex: Int,
    private val strokeWidthPx: Float,
    private val strokeClosed: Boolean,
    private val strokeContinuity: Boolean,
    private val vm: ProfileSketchViewModel,
    private val eraserTrace: SnapshotStateList<TopoVertex>,
    private val eraserRadiusPx: Float,
    private val scalePxPerM: Float,
) : DisposableEffectResult {

    override fun dispose() {
                        flushPendingProfileSketchStroke(
                            projectId,
                            draftStroke.toList(),
                            tool,
                            profilePolylines,
                            colorIndex,
                            fillIndex,
                            strokeWidthPx,
                            strokeClosed,
                            strokeContinuity,
                            vm,
                        )
                        // The copy was taken before this clear, so the flush still receives every
                        // point.
                        draftStroke.clear()
                        // An empty trace skips the view model call entirely.
                        if (eraserTrace.isNotEmpty()) {
                            vm.eraseProfileBrush(eraserTrace.toList(), eraserRadiusPx, scalePxPerM)
                            eraserTrace.clear()
                        }
    }
}
