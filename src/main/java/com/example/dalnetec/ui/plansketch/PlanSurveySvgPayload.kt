/*
 * Groups wall polylines, survey stations and shots, sketch annotations, layers and a wallsOnly
 * flag into one value with read-only properties, so they travel together as one argument.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline

data class PlanSurveySvgPayload(
    val walls: List<TopoPolyline>,
    val stations: List<SurveyStation>,
    val shots: List<SurveyShot>,
    val annotations: List<PlanSketchAnnotation>,
    val layers: List<TopoLayer>,
    val wallsOnly: Boolean,
)
