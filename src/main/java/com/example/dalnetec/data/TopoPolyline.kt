/*
 * Immutable named list of vertices in a project, with a nullable layer and a closed flag.
 */
package com.example.dalnetec.data

/**
 * If omitted, stroke width is 3 pixels, fill colour is null and the stroke is not dashed.
 */
data class TopoPolyline(
    val id: String,
    val projectId: String,
    val layerId: String?,
    val name: String,
    val closed: Boolean,
    val createdAtEpochMillis: Long,
    val vertices: List<TopoVertex>,
    val strokeWidthPx: Float = 3f,
    val fillColorArgb: Int? = null,
    val strokeDashed: Boolean = false
)
