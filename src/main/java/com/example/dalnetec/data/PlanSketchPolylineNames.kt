package com.example.dalnetec.data

/** Nombres de polilíneas creadas con el lápiz sobre el croquis de plan. */
object PlanSketchPolylineNames {
    /**
     * Plain string constants; names are compared against these exact values.
     */
    const val WALL = "Mur plan"
    const val AREA = "Aire plan"
}
