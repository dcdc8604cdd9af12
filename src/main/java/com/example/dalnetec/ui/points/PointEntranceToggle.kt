package com.example.dalnetec.ui.points

import com.example.dalnetec.data.TopoPoint

/** Binds a TopoPoint to a (Boolean) -> Unit. */
internal class PointEntranceToggle(
    private val vm: PointsViewModel,
    private val point: TopoPoint,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Unchecking passes null, which clears the entrance reference rather than reassigning it.
        vm.setEntranceReference(if (checked) point.id else null)
    }
}
