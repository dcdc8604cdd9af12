/*
 * Runs the plan-sketch screen: walls, filled areas and text or dimension annotations are drawn
 * from repository flows merged with local copies, so a new shape shows at once before it is saved.
 * Each edit first changes the local lists, then saves in a PlanSketchPersist.launch block, then
 * records the change in the undo history, and only then drops the local copy. Collection switches
 * to the current project through AppContainer.rebinds; on a project change the topo data and
 * stroke layer ids are reloaded, and the local lists and history are cleared.
 */
package com.example.dalnetec.ui.plansketch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoRepository
import com.example.dalnetec.data.TopoVertex

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PlanSketchViewModel : ViewModel() {

    /** Stroke layer ids, indexed by palette color index. */
    private val _strokeLayerIds = MutableStateFlow<List<String>>(emptyList())
    /**
     * Read-only view of the stroke layer ids; commit methods clamp a palette index into this
     * list's range, so it must not be empty when a layer is picked.
     */
    val strokeLayerIds: StateFlow<List<String>> = _strokeLayerIds

    /**
     * Sketch shapes added locally at commit time and not yet persisted, so the sketch stays on
     * screen immediately. Cleared when the current project changes.
     */
    private val _localWallPolylines = MutableStateFlow<List<TopoPolyline>>(emptyList())
    /**
     * Pending annotations, keyed by the same UUID that is passed to the repository.
     */
    private val _localPlanAnnotations = MutableStateFlow<List<PlanSketchAnnotation>>(emptyList())

    /**
     * Plan-sketch wall polylines from [TopoRepository.polylines], merged with the local pending
     * ones whose ids are not yet in the repository.
     */
    val wallPolylines: StateFlow<List<TopoPolyline>> = AppContainer.rebinds.flatMapLatest {
        // flatMapLatest restarts the combine on each rebind so it follows the current
        // topoRepository; Eagerly sharing keeps a value ready before any collector subscribes.
        combine(
            AppContainer.topoRepository.polylines,
            _localWallPolylines,
        ) { repo, local ->
            val repoPlan = planSketchWallPolylinesForDisplay(repo)
            // Repository entries come first, then local ones; a local entry whose id already
            // appears in the repository list is skipped, so no id is shown twice.
            val repoIds = repoPlan.map { it.id }.toSet()
            repoPlan + local.filter { it.id !in repoIds }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val planAnnotations: StateFlow<List<PlanSketchAnnotation>> = AppContainer.rebinds.flatMapLatest {
        combine(
            AppContainer.topoRepository.planSketchAnnotations,
            _localPlanAnnotations,
        ) { repo, local ->
            val repoIds = repo.map { it.id }.toSet()
            // The local annotation carries the same id it is saved with, so if the repository
            // keeps that id, the saved copy hides the local one until the save step removes it.
            repo + local.filter { it.id !in repoIds }
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Undo/redo manager; exposes canUndo / canRedo flows.
    private val history = PlanSketchHistoryManager { AppContainer.topoRepository }

    /**
     * Undo state comes straight from the history manager, which is cleared on each project change.
     */
    val canUndo = history.canUndo
    val canRedo = history.canRedo

    init {
        // On every project id emission, reload the topo and stroke layers; when the project
        // changes, drop local pending shapes and the undo history.
        viewModelScope.launch {
            // Starts as null, so a null first id triggers no clear. For emissions "A", "A", "B",
            // the topo data is reloaded three times, and the lists are cleared on the first "A"
            // and on "B".
            var lastProjectId: String? = null
            AppContainer.rebinds.flatMapLatest { AppContainer.projectRepository.currentProjectId }.collect { projectId ->
                AppContainer.topoRepository.reloadCurrentProjectTopo()
                // Runs after the reload, so the ids are resolved against the freshly loaded
                // project.
                _strokeLayerIds.value = AppContainer.topoRepository.ensurePlanSketchStrokeLayerIds()
                if (projectId != lastProjectId) {
                    _localWallPolylines.value = emptyList()
                    _localPlanAnnotations.value = emptyList()
                    history.clear()
                    lastProjectId = projectId
                }
            }
        }
    }

    /**
     * Runs in viewModelScope, not in PlanSketchPersist, and returns before the undo finishes.
     */
    fun undo() {
        viewModelScope.launch { history.undo() }
    }

    fun redo() {
        viewModelScope.launch { history.redo() }
    }

    /**
     * Reloads the current project's topo data and refreshes [strokeLayerIds].
     */
    fun refreshSketchData() {
        viewModelScope.launch {
            AppContainer.topoRepository.reloadCurrentProjectTopo()
            _strokeLayerIds.value = AppContainer.topoRepository.ensurePlanSketchStrokeLayerIds()
        }
    }

    /**
     * Same effect as refreshSketchData.
     */
    fun refreshStrokeLayers() {
        refreshSketchData()
    }

    fun commitWallStroke(
        projectId: String,
        points: List<TopoVertex>,
        colorIndex: Int,
        strokeWidthPx: Float,
        closed: Boolean,
        strokeDashed: Boolean = false,
    ) {
        // A stroke needs at least two points to form a segment; shorter input is dropped without
        // any save.
        if (points.size < 2) return
        // Closing needs three points, so a closed request with two points is saved as an open
        // line.
        val wantClosed = closed && points.size >= 3
        // Width is kept within 1 to 128 px, e.g. 200 becomes 128 and 0.5 becomes 1.
        val w = strokeWidthPx.coerceIn(1f, 128f)
        // The "local-" prefix is what the resolve helpers test to tell unsaved shapes from saved
        // ones.
        val localId = "local-wall-${UUID.randomUUID()}"
        val idsForLocal = _strokeLayerIds.value
        // When layer ids are already known, the local copy appears at once; otherwise it is added
        // inside the save block once the ids are fetched.
        if (idsForLocal.isNotEmpty()) {
            addLocalWall(colorIndex, localId, projectId, wantClosed, points, w, strokeDashed, idsForLocal)
        }
        PlanSketchPersist.launch {
            val repo = AppContainer.topoRepository
            // Reuses the ids read before launching, and asks the repository only when that
            // snapshot was empty; with no ids at all, nothing is drawn or saved.
            val ids = idsForLocal.ifEmpty { repo.ensurePlanSketchStrokeLayerIds() }
            if (ids.isEmpty()) return@launch
            _strokeLayerIds.value = ids
            // Out-of-range palette indexes are clamped: with 4 ids, index 7 picks ids[3] and -1
            // picks ids[0].
            val layerId = ids[colorIndex.coerceIn(0, ids.lastIndex)]
            if (idsForLocal.isEmpty()) {
                addLocalWall(colorIndex, localId, projectId, wantClosed, points, w, strokeDashed, ids)
            }
            // The snapshot holds every field needed to add the wall again on redo.
            val wallSnapshot = WallRedoSnapshot(
                layerId = layerId,
                vertices = points,
                strokeWidthPx = w,
                closed = wantClosed,
                isFilledArea = false,
                fillColorArgb = null,
                strokeDashed = strokeDashed,
            )
            val newId = repo.addWallPolyline(layerId, points, w, wantClosed, strokeDashed)
            // A null id means the save did not happen: nothing goes into history and the local
            // copy stays on screen.
            if (newId != null) {
                history.recordAddWall(newId, wallSnapshot)
                _localWallPolylines.update { list -> list.filter { it.id != localId } }
            }
        }
    }

    /**
     * Both paths in commitWallStroke use this helper; the name "Mur plan" is part of what
     * resolvePersistedPlanWall matches on.
     */
    private fun addLocalWall(
        colorIndex: Int,
        localId: String,
        projectId: String,
        wantClosed: Boolean,
        points: List<TopoVertex>,
        w: Float,
        strokeDashed: Boolean,
        idsForLocal: List<String>,
    ) {
        val layerId = idsForLocal[colorIndex.coerceIn(0, idsForLocal.lastIndex)]
        val poly = TopoPolyline(
            id = localId,
            projectId = projectId,
            layerId = layerId,
            name = "Mur plan",
            closed = wantClosed,
            createdAtEpochMillis = System.currentTimeMillis(),
            vertices = points,
            strokeWidthPx = w,
            strokeDashed = strokeDashed,
        )
        _localWallPolylines.update { it + poly }
    }

    fun commitAreaStroke(
        projectId: String,
        points: List<TopoVertex>,
        colorIndex: Int,
        strokeWidthPx: Float,
        fillColorArgb: Int,
    ) {
        // An area needs three points to enclose a surface.
        if (points.size < 3) return
        val w = strokeWidthPx.coerceIn(1f, 128f)
        val localId = "local-area-${UUID.randomUUID()}"
        val idsForLocal = _strokeLayerIds.value
        if (idsForLocal.isNotEmpty()) {
            addLocalArea(colorIndex, localId, projectId, points, w, fillColorArgb, idsForLocal)
        }
        PlanSketchPersist.launch {
            val repo = AppContainer.topoRepository
            val ids = idsForLocal.ifEmpty { repo.ensurePlanSketchStrokeLayerIds() }
            if (ids.isEmpty()) return@launch
            _strokeLayerIds.value = ids
            val layerId = ids[colorIndex.coerceIn(0, ids.lastIndex)]
            if (idsForLocal.isEmpty()) {
                addLocalArea(colorIndex, localId, projectId, points, w, fillColorArgb, ids)
            }
            // Areas use the wall snapshot type with isFilledArea set and are recorded through
            // recordAddWall, the same as walls.
            val areaSnapshot = WallRedoSnapshot(
                layerId = layerId,
                vertices = points,
                strokeWidthPx = w,
                closed = true,
                isFilledArea = true,
                fillColorArgb = fillColorArgb,
                strokeDashed = false,
            )
            val newId = repo.addPlanAreaPolyline(layerId, points, w, fillColorArgb)
            if (newId != null) {
                history.recordAddWall(newId, areaSnapshot)
                _localWallPolylines.update { list -> list.filter { it.id != localId } }
            }
        }
    }

    private fun addLocalArea(
        colorIndex: Int,
        localId: String,
        projectId: String,
        points: List<TopoVertex>,
        w: Float,
        fillColorArgb: Int,
        idsForLocal: List<String>,
    ) {
        val layerId = idsForLocal[colorIndex.coerceIn(0, idsForLocal.lastIndex)]
        // Always closed; the name "Aire plan" lets resolvePersistedPlanWall tell areas from walls.
        val poly = TopoPolyline(
            id = localId,
            projectId = projectId,
            layerId = layerId,
            name = "Aire plan",
            closed = true,
            createdAtEpochMillis = System.currentTimeMillis(),
            vertices = points,
            strokeWidthPx = w,
            fillColorArgb = fillColorArgb,
        )
        _localWallPolylines.update { it + poly }
    }

    fun eraseWallBrush(
        brush: List<TopoVertex>,
        eraserRadiusPx: Float,
        scalePxPerM: Float,
        strokeLayerIds: List<String>,
        layers: List<TopoLayer>,
    ) {
        if (brush.isEmpty()) {
            return
        }
        // Converts the eraser radius to metres. A 20 px radius at 40 px/m gives 0.5 m. Scale is
        // floored at 0.01 and the result at 0.05 m, so 1 px at 100 px/m (0.01 m) becomes 0.05 m.
        val thresholdM = (eraserRadiusPx / scalePxPerM.coerceAtLeast(0.01f)).toDouble().coerceAtLeast(0.05)
        PlanSketchPersist.launch {
            val repo = AppContainer.topoRepository
            // Layer ids come from the argument first, then the current state, and last from the
            // repository.
            val ids = strokeLayerIds.ifEmpty { _strokeLayerIds.value }.ifEmpty {
                repo.ensurePlanSketchStrokeLayerIds()
            }
            if (ids.isEmpty()) {
                return@launch
            }
            _strokeLayerIds.value = ids
            val currentLayers = layers.ifEmpty { repo.layers.value }
            // Erasing only touches polylines on the layer ids this returns.
            val displayLayerIds = planSketchDisplayLayerIds(ids, currentLayers)
            val eraseResult = repo.erasePlanWallBrush(displayLayerIds, brush, thresholdM)
            // A null undo means nothing was erased, so neither the local list nor the history
            // changes.
            val undo = eraseResult.undo ?: return@launch
            // Keeps only local or paint entries that still have no saved match; entries that
            // resolve to a saved id are removed.
            _localWallPolylines.update { pl -> pl.filter { resolvePersistedPlanWall(it) == null } }
            history.recordErase(undo, brush, thresholdM, displayLayerIds)
        }
    }

    /**
     * A move that ends where it started is ignored, so history gets no empty step.
     */
    fun moveWallVertex(polylineId: String, seq: Int, from: TopoVertex, to: TopoVertex) {
        if (from.latitude == to.latitude && from.longitude == to.longitude) {
            return
        }
        // Only local copies are edited here; saved walls move on screen only once the repository
        // emits the update.
        _localWallPolylines.update { list ->
            list.map { p ->
                if (p.id == polylineId) {
                    p.withVertexAt(seq, to)
                } else {
                    p
                }
            }
        }
        PlanSketchPersist.launch {
            // If no saved polyline matches, nothing is saved or recorded, and the edited local
            // copy stays.
            val persistId = resolvePersistedPlanWallId(polylineId, from, seq) ?: return@launch
            AppContainer.topoRepository.updateWallPolylineVertex(persistId, seq, to.latitude, to.longitude)
            history.recordMoveVertex(persistId, seq, from, to)
            _localWallPolylines.update { list -> list.filter { it.id != polylineId } }
        }
    }

    /** Maps a local or painted polyline id to the persisted polyline id, matching the vertex at [seq]. */
    private fun resolvePersistedPlanWallId(polylineId: String, from: TopoVertex, seq: Int): String? {
        // Ids without these prefixes are returned unchanged. Otherwise the first displayed wall
        // whose vertex at seq exactly equals from is chosen, so two walls that share that vertex
        // resolve to the first one.
        if (!polylineId.startsWith("local-") && !polylineId.startsWith("paint-")) {
            return polylineId
        }
        return planSketchWallPolylinesForDisplay(
            AppContainer.topoRepository.polylines.value,
        ).firstOrNull { p ->
            val v = p.vertices.getOrNull(seq) ?: return@firstOrNull false
            v.latitude == from.latitude && v.longitude == from.longitude
        }?.id
    }

    /**
     * Matches on name, vertex count and an exact first vertex; a local polyline with no vertices
     * resolves to null.
     */
    private fun resolvePersistedPlanWall(polyline: TopoPolyline): String? {
        if (!polyline.id.startsWith("local-") && !polyline.id.startsWith("paint-")) {
            return polyline.id
        }
        val first = polyline.vertices.firstOrNull() ?: return null
        return planSketchWallPolylinesForDisplay(
            AppContainer.topoRepository.polylines.value,
        ).firstOrNull { p ->
            p.name == polyline.name &&
                p.vertices.size == polyline.vertices.size &&
                p.vertices.first().latitude == first.latitude &&
                p.vertices.first().longitude == first.longitude
        }?.id
    }

    fun addTextAnnotation(
        projectId: String,
        eastM: Double,
        northM: Double,
        text: String,
    ) {
        // Blank text is ignored, and stored labels are trimmed.
        if (text.isBlank()) {
            return
        }
        val ann = PlanSketchAnnotation(
            id = UUID.randomUUID().toString(),
            projectId = projectId,
            kind = PlanSketchAnnotationKind.TEXT,
            eastM = eastM,
            northM = northM,
            east2M = null,
            north2M = null,
            label = text.trim(),
            createdAtEpochMillis = System.currentTimeMillis(),
        )
        // Shown locally first, then saved; adding an annotation is not recorded in the undo
        // history.
        _localPlanAnnotations.update { it + ann }
        PlanSketchPersist.launch {
            AppContainer.topoRepository.addPlanSketchAnnotation(ann)
            _localPlanAnnotations.update { list -> list.filter { it.id != ann.id } }
        }
    }

    fun deletePlanAnnotation(ann: PlanSketchAnnotation) {
        _localPlanAnnotations.update { list -> list.filter { it.id != ann.id } }
        // Annotations with "paint-ann-" ids are only removed locally, with no repository delete
        // and no history entry.
        if (ann.id.startsWith("paint-ann-")) return
        PlanSketchPersist.launch {
            AppContainer.topoRepository.deletePlanSketchAnnotation(ann.id)
            // Recorded only after the repository delete has run.
            history.recordDeleteAnnotation(ann)
        }
    }

    /**
     * Deletes a plan annotation or an area fill.
     */
    fun deleteDeletable(target: PlanSketchDeleteTarget) {
        when (target) {
            is PlanSketchDeleteTarget.Annotation -> deletePlanAnnotation(target.item)
            is PlanSketchDeleteTarget.Area -> {
                val poly = target.polyline
                // An area without a layer id is left as is, not even removed locally, because the
                // snapshot needs a layer.
                val layerId = poly.layerId ?: return
                // A fixed default ARGB fill is used when the area has none, so the redo snapshot
                // always has a fill.
                val fillArgb = poly.fillColorArgb ?: 0x55F48FB1
                val areaSnapshot = WallRedoSnapshot(
                    layerId = layerId,
                    vertices = poly.vertices,
                    strokeWidthPx = poly.strokeWidthPx,
                    closed = true,
                    isFilledArea = true,
                    fillColorArgb = fillArgb,
                    strokeDashed = false,
                )
                _localWallPolylines.update { list -> list.filter { it.id != poly.id } }
                val persistedId = resolvePersistedPlanWall(poly)
                // With no saved match, the area is only removed from the local list, and nothing
                // is recorded.
                if (persistedId != null) {
                    PlanSketchPersist.launch {
                        AppContainer.topoRepository.deletePolylineSync(persistedId)
                        history.recordDeleteArea(persistedId, areaSnapshot)
                    }
                }
            }
        }
    }

    fun addDimensionAnnotation(
        projectId: String,
        e1: Double,
        n1: Double,
        e2: Double,
        n2: Double,
        label: String,
    ) {
        // The label is stored as given, with no blank check or trimming, unlike text annotations.
        val ann = PlanSketchAnnotation(
            id = UUID.randomUUID().toString(),
            projectId = projectId,
            kind = PlanSketchAnnotationKind.DIMENSION,
            eastM = e1,
            northM = n1,
            east2M = e2,
            north2M = n2,
            label = label,
            createdAtEpochMillis = System.currentTimeMillis(),
        )
        _localPlanAnnotations.update { it + ann }
        PlanSketchPersist.launch {
            AppContainer.topoRepository.addPlanSketchAnnotation(ann)
            _localPlanAnnotations.update { list -> list.filter { it.id != ann.id } }
        }
    }
}
