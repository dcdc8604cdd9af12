/*
 * Keeps the profile sketch's wall strokes, filled areas and annotations for the current project.
 * It merges what the topo repository has stored with local placeholders that are shown before a
 * save returns. Each commit clamps its input, shows a placeholder, writes through the repository,
 * then drops the placeholder and logs the step in the history manager for undo and redo. Whenever
 * the project changes or AppContainer rebinds, the repository is reloaded, stroke layer ids are
 * fetched again, and placeholders and history are cleared.
 */
package com.example.dalnetec.ui.plansketch

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.PlanSketchAnnotationKind
import com.example.dalnetec.data.ProfileSketchAnnotation
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoRepository
import com.example.dalnetec.data.TopoVertex
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Profile sketch logic: strokes, eraser and annotations.
 * History through [ProfileSketchHistoryManager].
 */
class ProfileSketchViewModel : ViewModel() {

    /**
     * A getter rather than a stored value, so each use reads AppContainer.topoRepository afresh
     * and goes to the current repository after a rebind.
     */
    private val topo: TopoRepository get() = AppContainer.topoRepository

    /**
     * Stroke layer ids in order; a stroke's colour index picks its layer from this list. It stays
     * empty until init or a refresh fills it.
     */
    private val _strokeLayerIds = MutableStateFlow<List<String>>(emptyList())
    val strokeLayerIds: StateFlow<List<String>> = _strokeLayerIds

    /**
     * Strokes whose save is still pending. Each is removed only when the repository returns an id
     * for it, so a stroke whose save yields null stays here.
     */
    private val _localProfilePolylines = MutableStateFlow<List<TopoPolyline>>(emptyList())

    private val _localProfileAnnotations = MutableStateFlow<List<ProfileSketchAnnotation>>(emptyList())

    val profilePolylines: StateFlow<List<TopoPolyline>> =
        AppContainer.rebinds.flatMapLatest {
            // Emits again whenever stored lines, layer ids, layers or placeholders change. Stored
            // lines are filtered to the display layers, then any placeholder whose id is not
            // already stored is appended, so repo [A, B] plus local [L1] gives [A, B, L1].
            combine(topo.polylines, _strokeLayerIds, topo.layers, _localProfilePolylines) { lines, strokeIds, layers, local ->
                val fromRepo = filterProfileWallPolylines(
                    lines,
                    profileSketchDisplayLayerIds(strokeIds, layers),
                )
                val known = fromRepo.map { it.id }.toSet()
                fromRepo + local.filter { it.id !in known }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val profileAnnotations: StateFlow<List<ProfileSketchAnnotation>> =
        AppContainer.rebinds.flatMapLatest {
            // A local annotation carries the same id it is saved under, so once the repository
            // emits it the local copy is hidden by this id check, before it is removed from the
            // local list.
            combine(topo.profileSketchAnnotations, _localProfileAnnotations) { fromRepo, local ->
                val known = fromRepo.map { it.id }.toSet()
                fromRepo + local.filter { it.id !in known }
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Given a lambda rather than the repository itself, so history also reaches the current
     * repository after a rebind.
     */
    private val history = ProfileSketchHistoryManager { topo }

    val canUndo: StateFlow<Boolean> = history.canUndo
    val canRedo: StateFlow<Boolean> = history.canRedo

    init {
        viewModelScope.launch {
            // The reload comes first so that ensureProfileSketchStrokeLayerIds sees the new
            // project. History is cleared last so undo cannot act on the previous project's items.
            AppContainer.rebinds.flatMapLatest { AppContainer.projectRepository.currentProjectId }.collect {
                topo.reloadCurrentProjectTopo()
                _strokeLayerIds.value = topo.ensureProfileSketchStrokeLayerIds()
                _localProfilePolylines.value = emptyList()
                _localProfileAnnotations.value = emptyList()
                history.clear()
            }
        }
    }

    fun undo() {
        viewModelScope.launch {
            history.undo()
        }
    }

    fun redo() {
        viewModelScope.launch {
            history.redo()
        }
    }

    fun refreshSketchData() {
        viewModelScope.launch {
            topo.reloadCurrentProjectTopo()
            _strokeLayerIds.value = topo.ensureProfileSketchStrokeLayerIds()
        }
    }

    /**
     * Same behaviour as refreshSketchData.
     */
    fun refreshStrokeLayers() = refreshSketchData()

    fun commitWallStroke(
        projectId: String,
        points: List<TopoVertex>,
        colorIndex: Int,
        strokeWidthPx: Float,
        closed: Boolean,
        strokeDashed: Boolean = false,
    ) {
        // Strokes with fewer than two points are dropped. A stroke counts as closed only with
        // three or more points, so a closed two-point stroke is saved open.
        if (points.size < 2) return
        val effectiveClosed = closed && points.size >= 3
        // Width is clamped: 0.5 px becomes 1 and 200 px becomes 128.
        val widthPx = strokeWidthPx.coerceIn(1f, 128f)
        viewModelScope.launch {
            var layerIds = _strokeLayerIds.value
            // If the layer ids are not loaded yet they are fetched here. If they are still empty,
            // the stroke is dropped without a placeholder.
            if (layerIds.isEmpty()) layerIds = topo.ensureProfileSketchStrokeLayerIds()
            if (layerIds.isEmpty()) return@launch
            _strokeLayerIds.value = layerIds
            // An out-of-range colour index falls back to an end layer. With four layers, 7 maps to
            // 3 and -1 maps to 0.
            val idx = colorIndex.coerceIn(0, layerIds.lastIndex)
            val layerId = layerIds[idx]
            // Keeps everything needed to recreate the stroke when history redoes it.
            val redoSnapshot = WallRedoSnapshot(
                layerId = layerId,
                vertices = points,
                strokeWidthPx = widthPx,
                closed = effectiveClosed,
                strokeDashed = strokeDashed,
            )
            val localId = "local-prof-wall-${UUID.randomUUID()}"
            val optimistic = TopoPolyline(
                id = localId,
                projectId = projectId,
                layerId = layerId,
                name = "Mur profil",
                closed = effectiveClosed,
                createdAtEpochMillis = System.currentTimeMillis(),
                vertices = points,
                strokeWidthPx = widthPx,
                strokeDashed = strokeDashed,
            )
            // The placeholder is added before the repository call, so the stroke appears at once.
            _localProfilePolylines.update { it + optimistic }
            val id = topo.addProfileWallPolyline(layerId, points, widthPx, effectiveClosed, strokeDashed)
            // When the id is null, no history entry is recorded and the placeholder is left in
            // place.
            if (id != null) {
                history.recordAddStroke(id, redoSnapshot)
                _localProfilePolylines.update { list -> list.filter { it.id != localId } }
            }
        }
    }

    fun commitAreaStroke(
        projectId: String,
        points: List<TopoVertex>,
        colorIndex: Int,
        strokeWidthPx: Float,
        fillColorArgb: Int,
    ) {
        // An area needs at least three points and is always saved closed.
        if (points.size < 3) return
        val widthPx = strokeWidthPx.coerceIn(1f, 128f)
        viewModelScope.launch {
            var layerIds = _strokeLayerIds.value
            if (layerIds.isEmpty()) layerIds = topo.ensureProfileSketchStrokeLayerIds()
            if (layerIds.isEmpty()) return@launch
            _strokeLayerIds.value = layerIds
            val idx = colorIndex.coerceIn(0, layerIds.lastIndex)
            val layerId = layerIds[idx]
            val redoSnapshot = WallRedoSnapshot(
                layerId = layerId,
                vertices = points,
                strokeWidthPx = widthPx,
                closed = true,
                isFilledArea = true,
                fillColorArgb = fillColorArgb,
            )
            val localId = "local-prof-area-${UUID.randomUUID()}"
            val optimistic = TopoPolyline(
                id = localId,
                projectId = projectId,
                layerId = layerId,
                name = "Aire profil",
                closed = true,
                createdAtEpochMillis = System.currentTimeMillis(),
                vertices = points,
                strokeWidthPx = widthPx,
                fillColorArgb = fillColorArgb,
            )
            _localProfilePolylines.update { it + optimistic }
            val id = topo.addProfileAreaPolyline(layerId, points, widthPx, fillColorArgb)
            if (id != null) {
                history.recordAddStroke(id, redoSnapshot)
                _localProfilePolylines.update { list -> list.filter { it.id != localId } }
            }
        }
    }

    fun eraseProfileBrush(brush: List<TopoVertex>, eraserRadiusPx: Float, scalePxPerM: Float) {
        if (brush.isEmpty()) return
        // The eraser radius is converted to metres with a 0.05 m floor. For example, 20 px at 100
        // px/m gives 0.2 m, and 2 px at 100 px/m gives 0.05 m.
        val toleranceM = (eraserRadiusPx / scalePxPerM).toDouble().coerceAtLeast(0.05)
        viewModelScope.launch {
            // Uses the ids already loaded without fetching them, so erasing before the ids are
            // loaded passes an empty list.
            val layerIds = _strokeLayerIds.value
            val outcome = topo.eraseProfileWallBrush(layerIds, brush, toleranceM)
            // With no undo snapshot in the outcome, no history entry is recorded.
            val snap = outcome.undo ?: return@launch
            history.recordErase(
                undo = snap,
                brush = brush,
                radiusM = toleranceM,
                strokeLayerIds = layerIds,
            )
        }
    }

    fun addTextAnnotation(projectId: String, sM: Double, zM: Double, text: String) {
        // Blank text is ignored, and the stored label is trimmed.
        if (text.isBlank()) return
        val id = UUID.randomUUID().toString()
        val annotation = ProfileSketchAnnotation(
            id = id,
            projectId = projectId,
            kind = PlanSketchAnnotationKind.TEXT,
            sM = sM,
            zM = zM,
            s2M = null,
            z2M = null,
            label = text.trim(),
            createdAtEpochMillis = System.currentTimeMillis(),
        )
        // Added to the local list before the save so it shows at once. It is removed once the save
        // call returns.
        _localProfileAnnotations.update { it + annotation }
        viewModelScope.launch {
            topo.addProfileSketchAnnotation(annotation)
            _localProfileAnnotations.update { list -> list.filter { it.id != annotation.id } }
        }
    }

    fun addDimensionAnnotation(
        projectId: String,
        s1: Double,
        z1: Double,
        s2: Double,
        z2: Double,
        label: String,
    ) {
        // No text check here, so an empty label is kept as given.
        val id = UUID.randomUUID().toString()
        val annotation = ProfileSketchAnnotation(
            id = id,
            projectId = projectId,
            kind = PlanSketchAnnotationKind.DIMENSION,
            sM = s1,
            zM = z1,
            s2M = s2,
            z2M = z2,
            label = label,
            createdAtEpochMillis = System.currentTimeMillis(),
        )
        _localProfileAnnotations.update { it + annotation }
        viewModelScope.launch {
            topo.addProfileSketchAnnotation(annotation)
            _localProfileAnnotations.update { list -> list.filter { it.id != annotation.id } }
        }
    }

    fun deleteProfileAnnotation(id: String) {
        // The snapshot is read from the repository's current value. An annotation that exists only
        // in the local list is not found, so the method returns without deleting anything.
        val snap = topo.profileSketchAnnotations.value.firstOrNull { it.id == id } ?: return
        viewModelScope.launch {
            topo.deleteProfileSketchAnnotation(id)
            // Recorded after the delete so the snapshot can bring the annotation back on undo.
            history.recordDeleteProfileAnnotation(snap)
        }
    }
}
