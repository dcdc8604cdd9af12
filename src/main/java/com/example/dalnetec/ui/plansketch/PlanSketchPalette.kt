/*
 * Shared colour constants for the plan sketch: packed colours kept as Long, an ARGB fill list for
 * areas, and string resources naming the stroke colours.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.graphics.Color
import com.example.dalnetec.R

/**
 * Holds the bits of Compose Color.value rather than an ARGB Int; Color(value.toULong()) rebuilds
 * the colour.
 */
internal val PlanSketchGridColor: Long = Color.White.copy(alpha = 0.09f).value.toLong()

/** Navigation orange. */
internal val StationsSketchNavOrange: Long = Color(0xFFF57C00).value.toLong()

internal val PlanAreaFillArgb: List<Int> = listOf(
    0x55FFC107.toInt(),
    0x552196F3.toInt(),
    0x55E53935.toInt(),
    0x554CAF50.toInt(),
    0x559C27B0.toInt(),
    0x55B0BEC5.toInt(),
)

/** Colour labels for the survey strokes (polylines). */
internal val planStrokeColorLabelResIds: List<Int> = listOf(
    R.string.plan_sketch_color_brown,
    R.string.plan_sketch_color_gray,
    R.string.plan_sketch_color_red,
    R.string.plan_sketch_color_blue,
    R.string.plan_sketch_color_yellow,
    R.string.plan_sketch_color_white,
    R.string.plan_sketch_color_green,
    R.string.plan_sketch_color_orange,
)
