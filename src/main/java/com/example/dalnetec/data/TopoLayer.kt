/*
 * Immutable named layer of a project, holding a sort order, an ARGB colour and a visibility flag.
 */
package com.example.dalnetec.data

data class TopoLayer(
    val id: String,
    val projectId: String,
    val name: String,
    val sortOrder: Int,
    val colorArgb: Int,
    val visible: Boolean
)
