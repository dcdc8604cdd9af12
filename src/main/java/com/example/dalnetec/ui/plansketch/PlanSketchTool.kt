/*
 * Lists the nine tool choices of the plan sketch as a fixed enum.
 */
package com.example.dalnetec.ui.plansketch

enum class PlanSketchTool {
    PAN,
    PENCIL,
    DASHED,
    ERASER,
    AREA,
    EDIT_VERTEX,
    TEXT,
    DIMENSION,
    DELETE,
}
