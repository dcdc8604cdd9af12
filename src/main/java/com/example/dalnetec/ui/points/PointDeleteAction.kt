/*
 * Deletes one captured point through the view model, by its id, when invoked without arguments.
 */
package com.example.dalnetec.ui.points

import com.example.dalnetec.data.TopoPoint

/** Binds a TopoPoint to vm.deletePoint. */
internal class PointDeleteAction(
    private val vm: PointsViewModel,
    private val point: TopoPoint,
) : () -> Unit {
    override fun invoke() {
        vm.deletePoint(point.id)
    }
}
