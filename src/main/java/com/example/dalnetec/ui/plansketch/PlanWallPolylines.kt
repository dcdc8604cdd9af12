/*
 * Selects which layers and polylines count as plan or profile sketch walls, and builds new wall
 * polylines and annotations. Layers are matched by name prefix and polylines by their exact name.
 * The names "Mur plan" and "Aire plan" act as the type tag: the builders and the eraser set them,
 * and the filters read them, so both sides must use the same strings. New objects get a random
 * "paint-" id and the current time. Erasing splits each wall through
 * PlanWallErase.replacementChains and rebuilds the surviving pieces. Merging appends painted walls
 * whose ids are not already among the model walls.
 */
package com.example.dalnetec.ui.plansketch

import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.PlanWallErase
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex
import java.util.UUID

/**
 * Keeps the layers' order, so callers that index into the result see the same order as the layer
 * list.
 */
fun planSketchMurLayerIds(layers: List<TopoLayer>): List<String> =
    layers.filter { it.name.startsWith("Plan · mur") }.map { it.id }

/**
 * Uses only the mur ids when there are no stroke ids, and only the stroke ids when there are no
 * mur layers. Otherwise it returns the union with stroke ids first and duplicates removed; strokes
 * [a, b] and mur [b, c] give [a, b, c].
 */
fun planSketchDisplayLayerIds(strokeIds: List<String>, layers: List<TopoLayer>): List<String> {
    val mur = planSketchMurLayerIds(layers)
    return when {
        strokeIds.isEmpty() -> mur
        mur.isEmpty() -> strokeIds
        else -> (strokeIds + mur).distinct()
    }
}

/**
 * Same as the plan variant, but matches the "Profil · mur" prefix.
 */
fun profileSketchMurLayerIds(layers: List<TopoLayer>): List<String> =
    layers.filter { it.name.startsWith("Profil · mur") }.map { it.id }

fun profileSketchDisplayLayerIds(strokeIds: List<String>, layers: List<TopoLayer>): List<String> {
    val mur = profileSketchMurLayerIds(layers)
    return when {
        strokeIds.isEmpty() -> mur
        mur.isEmpty() -> strokeIds
        else -> (strokeIds + mur).distinct()
    }
}

/**
 * Only these two exact names count; a polyline on a wall layer with any other name is not treated
 * as a plan wall.
 */
fun isPlanSketchWallPolyline(poly: TopoPolyline): Boolean =
    poly.name == "Mur plan" || poly.name == "Aire plan"

fun planSketchWallPolylinesForDisplay(polylines: List<TopoPolyline>): List<TopoPolyline> =
    polylines.filter { isPlanSketchWallPolyline(it) }

/**
 * Falls back to the mur layers when strokeLayerIds is empty, and returns null when neither source
 * has an id. The colour index is clamped, so with three candidates an index of 5 picks the third
 * and -1 picks the first.
 */
fun planSketchStrokeLayerId(
    colorIndex: Int,
    strokeLayerIds: List<String>,
    layers: List<TopoLayer>,
): String? {
    val candidates = strokeLayerIds.ifEmpty { planSketchMurLayerIds(layers) }
    if (candidates.isEmpty()) return null
    // coerceIn needs lastIndex >= 0, which the empty check above guarantees.
    val i = colorIndex.coerceIn(0, candidates.lastIndex)
    return candidates[i]
}

/**
 * A null result from replacementChains means the brush missed the wall, so the wall is kept as is
 * with its id. A wall the brush hit is replaced by new polylines with fresh ids, one for each
 * remaining piece.
 */
fun erasePlanSketchPolylinesBrush(
    walls: List<TopoPolyline>,
    brush: List<TopoVertex>,
    radiusM: Double,
): List<TopoPolyline> {
    if (brush.isEmpty()) return walls
    val out = mutableListOf<TopoPolyline>()
    for (poly in walls) {
        val parts = PlanWallErase.replacementChains(poly, brush, radiusM)
        if (parts == null) {
            out.add(poly)
            continue
        }
        for ((chain, treatAsClosed) in parts) {
            // A piece of zero or one vertex cannot be drawn as a line, so it is dropped.
            if (chain.size < 2) continue
            // A piece stays an area only if the source had a fill, the piece is closed and it has
            // at least three vertices. Otherwise it is named "Mur plan", although copy still
            // carries the source fillColorArgb.
            val asArea = poly.fillColorArgb != null && treatAsClosed && chain.size >= 3
            out.add(
                poly.copy(
                    id = "paint-plan-${UUID.randomUUID()}",
                    name = if (asArea) "Aire plan" else "Mur plan",
                    closed = treatAsClosed,
                    vertices = chain,
                ),
            )
        }
    }
    return out
}

/**
 * The label is the given distance, not one computed from the points. It is formatted with two
 * decimals in the default locale, so 3.456 becomes "3.46 m".
 */
fun buildPlanDimensionAnnotation(
    projectId: String,
    e1: Double,
    n1: Double,
    e2: Double,
    n2: Double,
    distanceM: Double,
): PlanSketchAnnotation =
    PlanSketchAnnotation(
        id = "paint-ann-${UUID.randomUUID()}",
        projectId = projectId,
        kind = PlanSketchAnnotationKind.DIMENSION,
        eastM = e1,
        northM = n1,
        east2M = e2,
        north2M = n2,
        label = "%.2f m".format(distanceM),
        createdAtEpochMillis = System.currentTimeMillis(),
    )

/**
 * The text is trimmed and the second point is left null, because a text annotation has a single
 * anchor.
 */
fun buildPlanTextAnnotation(
    projectId: String,
    eastM: Double,
    northM: Double,
    text: String,
): PlanSketchAnnotation =
    PlanSketchAnnotation(
        id = "paint-ann-${UUID.randomUUID()}",
        projectId = projectId,
        kind = PlanSketchAnnotationKind.TEXT,
        eastM = eastM,
        northM = northM,
        east2M = null,
        north2M = null,
        label = text.trim(),
        createdAtEpochMillis = System.currentTimeMillis(),
    )

/** Merge: model walls + painted walls (no duplicate ids). */
fun mergePlanSketchEditableWalls(
    wallPolylines: List<TopoPolyline>,
    paintedWalls: List<TopoPolyline>,
): List<TopoPolyline> {
    // Only painted walls are filtered against model ids. Model walls stay first, and duplicates
    // inside either list are kept.
    val modelWallIds = wallPolylines.map { it.id }.toSet()
    return wallPolylines + paintedWalls.filter { it.id !in modelWallIds }
}

/** Replaces the vertex at [seq] without changing the source list. */
fun TopoPolyline.withVertexAt(seq: Int, vertex: TopoVertex): TopoPolyline =
    copy(vertices = vertices.mapIndexed { i, v -> if (i == seq) vertex else v })

/** Heuristic: the same wall if the same vertex count and the same ends. */
fun planSketchPolylinesRoughlyMatch(a: TopoPolyline, b: TopoPolyline): Boolean {
    // Compares only the vertex count and exact coordinate equality at both ends, so walls that
    // differ only in their middle vertices still match. Polylines with fewer than two vertices
    // never match, not even themselves.
    if (a.vertices.size != b.vertices.size || a.vertices.size < 2) return false
    return a.vertices.first().longitude == b.vertices.first().longitude &&
        a.vertices.first().latitude == b.vertices.first().latitude &&
        a.vertices.last().longitude == b.vertices.last().longitude &&
        a.vertices.last().latitude == b.vertices.last().latitude
}

/**
 * Plan polyline: a plain stroke or a **filled area** ([areaFillArgb] not null: closed, named
 * "Aire plan", never dashed).
 */
fun buildPlanSketchStrokePolyline(
    projectId: String,
    layerId: String?,
    points: List<TopoVertex>,
    strokeWidthPx: Float,
    closed: Boolean,
    strokeDashed: Boolean,
    areaFillArgb: Int? = null,
): TopoPolyline {
    // Clamps the width to 1–128 px, so 0.5 becomes 1 and 200 becomes 128.
    val sw = strokeWidthPx.coerceIn(1f, 128f)
    val isArea = areaFillArgb != null
    return TopoPolyline(
        id = "paint-plan-${UUID.randomUUID()}",
        projectId = projectId,
        layerId = layerId,
        name = if (isArea) "Aire plan" else "Mur plan",
        closed = if (isArea) true else closed,
        createdAtEpochMillis = System.currentTimeMillis(),
        vertices = points,
        strokeWidthPx = sw,
        fillColorArgb = areaFillArgb,
        strokeDashed = strokeDashed && !isArea,
    )
}

/** Plan walls whose layer (`layerId`) is in [strokeLayerIds]. */
fun filterPlanWallPolylines(polylines: List<TopoPolyline>, strokeLayerIds: List<String>): List<TopoPolyline> {
    // An empty layer list yields no walls rather than all walls, and polylines with a null layerId
    // never pass.
    if (strokeLayerIds.isEmpty()) return emptyList()
    val pathLayers = strokeLayerIds.toSet()
    return polylines.filter { p ->
        p.layerId != null && p.layerId in pathLayers && isPlanSketchWallPolyline(p)
    }
}

fun filterProfileWallPolylines(polylines: List<TopoPolyline>, strokeLayerIds: List<String>): List<TopoPolyline> {
    if (strokeLayerIds.isEmpty()) return emptyList()
    val pathLayers = strokeLayerIds.toSet()
    return polylines.filter { p ->
        p.layerId != null && p.layerId in pathLayers &&
            (p.name == "Mur profil" || p.name == "Aire profil")
    }
}

/**
 * Drops "Aire plan" filled areas and keeps only "Mur plan" strokes.
 */
fun filterPlanExteriorWallPolylines(polylines: List<TopoPolyline>, strokeLayerIds: List<String>): List<TopoPolyline> =
    filterPlanWallPolylines(polylines, strokeLayerIds).filter { it.name == "Mur plan" }

/**
 * Drops "Aire profil" areas and keeps only "Mur profil" strokes.
 */
fun filterProfileExteriorWallPolylines(polylines: List<TopoPolyline>, strokeLayerIds: List<String>): List<TopoPolyline> =
    filterProfileWallPolylines(polylines, strokeLayerIds).filter { it.name == "Mur profil" }
