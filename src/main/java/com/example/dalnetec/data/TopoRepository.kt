package com.example.dalnetec.data

import kotlinx.coroutines.flow.StateFlow

/**
 * Incremental, append-friendly access to points and polylines.
 * Renderers observe [points]/[polylines].
 */
interface TopoRepository {

    val points: StateFlow<List<TopoPoint>>

    val polylines: StateFlow<List<TopoPolyline>>

    /** Layers of the current project, by sortOrder. */
    val layers: StateFlow<List<TopoLayer>>

    /** Plan sketch annotations of the current project only. */
    val planSketchAnnotations: StateFlow<List<PlanSketchAnnotation>>

    /** Profile sketch annotations of the current project only. */
    val profileSketchAnnotations: StateFlow<List<ProfileSketchAnnotation>>

    suspend fun addPlanSketchAnnotation(annotation: PlanSketchAnnotation): String

    suspend fun deletePlanSketchAnnotation(id: String)

    suspend fun addProfileSketchAnnotation(annotation: ProfileSketchAnnotation): String

    suspend fun deleteProfileSketchAnnotation(id: String)

    /**
     * This does not suspend and returns no id, so a caller cannot await the write here; the new
     * point shows up through points.
     */
    fun addPoint(
        name: String,
        latitude: Double,
        longitude: Double,
        altitudeMeters: Double? = null,
        note: String? = null,
    )

    /**
     * note and altitudeMeters have no defaults, so every update must pass both explicitly, even
     * when the value is null.
     */
    fun updatePoint(
        id: String,
        name: String,
        latitude: Double,
        longitude: Double,
        note: String?,
        altitudeMeters: Double?,
    )

    fun deletePoint(id: String)

    suspend fun createPolylineDraft(name: String = ""): String?

    fun addPolylineVertex(polylineId: String, latitude: Double, longitude: Double)

    suspend fun addWallPolyline(
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        closed: Boolean,
        strokeDashed: Boolean = false,
    ): String?

    suspend fun addProfileWallPolyline(
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        closed: Boolean,
        strokeDashed: Boolean = false,
    ): String?

    suspend fun addPlanAreaPolyline(
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        fillColorArgb: Int,
    ): String?

    suspend fun addProfileAreaPolyline(
        layerId: String,
        vertices: List<TopoVertex>,
        strokeWidthPx: Float,
        fillColorArgb: Int,
    ): String?

    suspend fun reloadCurrentProjectTopo()

    /** Makes sure the plan sketch stroke layers exist and returns their ids. */
    suspend fun ensurePlanSketchStrokeLayerIds(): List<String>

    /** Makes sure the profile sketch stroke layers exist, apart from the plan ones, and returns their ids. */
    suspend fun ensureProfileSketchStrokeLayerIds(): List<String>

    fun finalizePolyline(polylineId: String)

    /** Deletes a polyline and its vertices. */
    fun deletePolyline(id: String)

    /**
     * Unlike deletePolyline, this suspends, so a caller can wait until the deletion has finished
     * before relying on it.
     */
    suspend fun deletePolylineSync(id: String)

    /** Deletes the newest plan wall or area polyline on the plan layers; returns true when one was deleted. */
    suspend fun deleteLastPlanWallPolyline(planLayerIds: List<String>): Boolean

    suspend fun deleteLastProfileWallPolyline(profileLayerIds: List<String>): Boolean

    suspend fun erasePlanWallBrush(
        planLayerIds: List<String>,
        brush: List<TopoVertex>,
        radiusM: Double,
    ): EraseBrushOutcome

    suspend fun eraseProfileWallBrush(
        profileLayerIds: List<String>,
        brush: List<TopoVertex>,
        radiusM: Double,
    ): EraseBrushOutcome

    suspend fun updateWallPolylineVertex(
        polylineId: String,
        seq: Int,
        latitude: Double,
        longitude: Double,
    )

    suspend fun restoreEraseBrushUndo(undo: EraseBrushUndo)
}
