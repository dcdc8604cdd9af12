/*
 * Carries one polyline's stored fields: project, optional layer, closed flag, creation time, and
 * stroke and fill style.
 */
package com.example.dalnetec.data

data class PolyRow(
    val id: String,
    val projectId: String,
    val layerId: String?,
    val name: String,
    val closed: Boolean,
    val createdAtEpochMillis: Long,
    val strokeWidthPx: Float,
    val fillColorArgb: Int?,
    val strokeDashed: Boolean,
)
