package com.example.dalnetec.data

/** Names of the polylines drawn with the pen on the plan sketch. */
object PlanSketchPolylineNames {
    /**
     * Plain string constants; names are compared against these exact values.
     */
    const val WALL = "Mur plan"
    const val AREA = "Aire plan"
}
