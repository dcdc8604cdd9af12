/*
 * Maps each plan and profile sketch tool to the string resource of its label, and both mappings
 * share the same strings. Profile DELETE_ANNOTATION reuses the plain delete label.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.R

/**
 * Neither when has an else branch, so adding a tool value breaks compilation until it is given a
 * label here.
 */
fun planToolLabelRes(tool: PlanSketchTool) = when (tool) {
    PlanSketchTool.PAN -> R.string.plan_sketch_tool_pan
    PlanSketchTool.PENCIL -> R.string.plan_sketch_tool_pencil
    PlanSketchTool.DASHED -> R.string.plan_sketch_tool_dashed
    PlanSketchTool.ERASER -> R.string.plan_sketch_tool_eraser
    PlanSketchTool.AREA -> R.string.plan_sketch_tool_area
    PlanSketchTool.EDIT_VERTEX -> R.string.plan_sketch_tool_edit_vertex
    PlanSketchTool.TEXT -> R.string.plan_sketch_tool_text
    PlanSketchTool.DIMENSION -> R.string.plan_sketch_tool_dimension
    PlanSketchTool.DELETE -> R.string.plan_sketch_tool_delete
}

fun profileToolLabelRes(tool: ProfileSketchTool) = when (tool) {
    ProfileSketchTool.PAN -> R.string.plan_sketch_tool_pan
    ProfileSketchTool.PENCIL -> R.string.plan_sketch_tool_pencil
    ProfileSketchTool.DASHED -> R.string.plan_sketch_tool_dashed
    ProfileSketchTool.ERASER -> R.string.plan_sketch_tool_eraser
    ProfileSketchTool.AREA -> R.string.plan_sketch_tool_area
    ProfileSketchTool.TEXT -> R.string.plan_sketch_tool_text
    ProfileSketchTool.DIMENSION -> R.string.plan_sketch_tool_dimension
    ProfileSketchTool.DELETE_ANNOTATION -> R.string.plan_sketch_tool_delete
}
