/*
 * Renders one lazy-list row. It casts the item at index i to a TopoPoint and marks it as the
 * entrance reference when its id matches the current state. It then gives PointCard localized
 * labels and callbacks that toggle the entrance reference or delete through the view model, or set
 * the point being edited. The scope argument is not read.
 */
package com.example.dalnetec.ui.points

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.example.dalnetec.R
import com.example.dalnetec.data.TopoPoint

/** List item content: draws a PointCard for each point. */
internal class PointItemContent(
    private val items: List<Any?>,
    private val vm: PointsViewModel,
    private val entranceReferenceId: State<String?>,
    private val editingPoint: MutableState<TopoPoint?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Every item must be a TopoPoint; any other value, null included, makes this cast throw,
        // as does an index out of range.
        val point = items[i] as TopoPoint
        // Reading the State value here makes the row recompose whenever the entrance reference
        // changes.
        val isEntrance = point.id == entranceReferenceId.value
        // Callbacks are remembered per point, so a new point instance rebuilds them;
        // editingPoint is not a key.
        PointCard(
            point = point,
            isEntranceReference = isEntrance,
            unnamedLabel = stringResource(R.string.points_unnamed),
            entranceLabel = stringResource(R.string.points_entrance_reference),
            entranceCheckboxCd = stringResource(
                R.string.points_entrance_checkbox_cd,
            ),
            onEntranceReferenceChange = remember(vm, point) { PointEntranceToggle(vm, point) },
            onEdit = remember(point) { PointEditAction(point, editingPoint) },
            onDelete = remember(vm, point) { PointDeleteAction(vm, point) },
        )
    }
}
