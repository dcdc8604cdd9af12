package com.example.dalnetec.ui.plansketch

 /** Layers shown in the sketch: skeleton / walls / both. */
 enum class PlanDisplayLayerMode {
     BOTH,
     SKELETON,
     WALLS,
 }

/**
 * BOTH shows the skeleton and the walls, so both checks return true for it.
 */
fun PlanDisplayLayerMode.showsSkeleton(): Boolean =
     this == PlanDisplayLayerMode.BOTH || this == PlanDisplayLayerMode.SKELETON

fun PlanDisplayLayerMode.showsWalls(): Boolean =
     this == PlanDisplayLayerMode.BOTH || this == PlanDisplayLayerMode.WALLS
