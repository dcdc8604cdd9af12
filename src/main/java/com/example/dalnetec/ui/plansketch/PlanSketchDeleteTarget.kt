/*
 * Sealed choice of what a delete removes: a plan annotation or a polyline area, each holding the
 * item.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.TopoPolyline

sealed class PlanSketchDeleteTarget {
    data class Annotation(val item: PlanSketchAnnotation) : PlanSketchDeleteTarget()
    data class Area(val polyline: TopoPolyline) : PlanSketchDeleteTarget()
}
