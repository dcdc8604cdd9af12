/*
 * One text or dimension note on a project's plan, placed at east/north metres with an optional
 * second point.
 */
package com.example.dalnetec.data

data class PlanSketchAnnotation(
    val id: String,
    val projectId: String,
    val kind: PlanSketchAnnotationKind,
    val eastM: Double,
    val northM: Double,
    val east2M: Double?,
    val north2M: Double?,
    val label: String,
    val createdAtEpochMillis: Long
)
