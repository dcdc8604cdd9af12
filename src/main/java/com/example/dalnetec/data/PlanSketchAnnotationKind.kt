package com.example.dalnetec.data

/**
 * Textos y cotas manuales sobre el plano. Persistidos a nivel de proyecto.
 */
enum class PlanSketchAnnotationKind { TEXT, DIMENSION }
