package com.example.dalnetec.data

/**
 * Texts and hand-placed dimensions on the plan, stored per project.
 */
enum class PlanSketchAnnotationKind { TEXT, DIMENSION }
