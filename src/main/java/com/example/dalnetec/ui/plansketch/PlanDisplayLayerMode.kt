package com.example.dalnetec.ui.plansketch

 /** 平面图显示图层：骨架 / 墙面 / 全部。 */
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
