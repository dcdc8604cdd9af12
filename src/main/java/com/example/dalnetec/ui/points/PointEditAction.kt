package com.example.dalnetec.ui.points

import androidx.compose.runtime.MutableState

import com.example.dalnetec.data.TopoPoint

/** Binds a TopoPoint to a () -> Unit, for PointCard's onEdit. */
internal class PointEditAction(
    private val point: TopoPoint,
    private val editingPoint: MutableState<TopoPoint?>,
) : () -> Unit {
    override fun invoke() {
        // Sets the shared editing state to this card's point, so readers of that state recompose.
        editingPoint.value = point
    }
}
