/*
 * Describes a sketch view as a world centre point, a scale in pixels per metre (18 by default) and
 * a pixel pan offset.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.geometry.Offset

data class SketchViewport(
    val worldCenterX: Float = 0f,
    val worldCenterY: Float = 0f,
    val scalePxPerM: Float = 18f,
    val panPx: Offset = Offset.Zero,
) {
    fun panX(): Float = panPx.x
    fun panY(): Float = panPx.y
}
