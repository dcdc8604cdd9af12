package com.example.dalnetec.data

/**
 * Free annotation on the side profile: a point (s, z) and, optionally, a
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
