package com.example.dalnetec.data

/**
 * Annotation libre du profil latéral : point (s, z) et, optionnellement,
 * second point (s2, z2).
 */
data class ProfileSketchAnnotation(
    val id: String,
    val projectId: String,
    val kind: PlanSketchAnnotationKind,
    val sM: Double,
    val zM: Double,
    val s2M: Double?,
    val z2M: Double?,
    val label: String,
    val createdAtEpochMillis: Long,
)
