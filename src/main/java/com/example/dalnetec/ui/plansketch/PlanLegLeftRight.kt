/*
 * Immutable value holding an east/north midpoint, two nullable values and a direction's
 * components.
 */
package com.example.dalnetec.ui.plansketch

data class PlanLegLeftRight(
    val midE: Double,
    val midN: Double,
    val lgM: Double?,
    val ldM: Double?,
    val leftUnitE: Double,
    val leftUnitN: Double
)
