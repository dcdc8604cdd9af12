package com.example.dalnetec.ui.plansketch

/**
 * Selects which gesture loop ProfileSketchWorkTabPointerHandler installs for the work tab.
 */
enum class ProfileSketchTool {
    PAN,
    PENCIL,
    DASHED,
    ERASER,
    AREA,
    /** Tap a point in the work area and type a text (longitude, latitude = station distance, Z). */
    TEXT,
    /** Two taps in the work area label the distance (metres). */
    DIMENSION,
    /** Tap to delete a text, area or segment. */
    DELETE_ANNOTATION,
}
