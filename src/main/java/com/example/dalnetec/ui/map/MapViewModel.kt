/*
 * Backs the map screen by exposing the topo repository's layers, points and polylines, deriving
 * the plan and profile wall polylines from them, and running a tap-driven line-drawing mode.
 * Repositories are read from AppContainer on every access. Each rebind or change of current
 * project reloads the topo and then refreshes the plan and profile stroke layer ids. Line drawing
 * keeps one draft polyline id: enabling line mode clears it, each tap creates the draft if it is
 * absent and then adds a vertex, finishLineDrawing finalizes it, and turning line mode off deletes
 * an unfinished draft.
 */
package com.example.dalnetec.ui.map

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.ProjectRepository
import com.example.dalnetec.data.TopoLayer
import com.example.dalnetec.data.TopoPoint
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoRepository
import com.example.dalnetec.ui.plansketch.filterPlanWallPolylines
import com.example.dalnetec.ui.plansketch.filterProfileWallPolylines
import com.example.dalnetec.ui.plansketch.planSketchMurLayerIds
import com.example.dalnetec.ui.plansketch.profileSketchMurLayerIds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MapViewModel : ViewModel() {
    /**
     * A getter rather than a stored field, so each access uses whichever repository AppContainer
     * holds at that moment.
     */
    private val topo: TopoRepository
        get() = AppContainer.topoRepository
    private val projects: ProjectRepository
        get() = AppContainer.projectRepository

    val layers: StateFlow<List<TopoLayer>>
        get() = topo.layers
    val points: StateFlow<List<TopoPoint>>
        get() = topo.points
    val polylines: StateFlow<List<TopoPolyline>>
        get() = topo.polylines

    /** Ids of the stroke layers of the plan sketch. */
    private val _planStrokeLayerIds = MutableStateFlow<List<String>>(emptyList())
    /** Ids of the stroke layers of the vertical profile. */
    private val _profileStrokeLayerIds = MutableStateFlow<List<String>>(emptyList())

    /** Polylines on the "mur" (wall) layers of the plan sketch. */
    val planWallPolylines: StateFlow<List<TopoPolyline>> =
        AppContainer.rebinds.flatMapLatest {
            // flatMapLatest restarts this combine on each rebinds emission, so it follows the
            // current repository's flows. Any new polyline or layer list recomputes the mur layer
            // ids and the filtered result.
            combine(
                topo.polylines,
                topo.layers,
            ) { poly, lay ->
                val ids = planSketchMurLayerIds(lay)
                filterPlanWallPolylines(poly, ids)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val profileWallPolylines: StateFlow<List<TopoPolyline>> =
        AppContainer.rebinds.flatMapLatest {
            combine(
                topo.polylines,
                topo.layers,
            ) { poly, lay ->
                val ids = profileSketchMurLayerIds(lay)
                filterProfileWallPolylines(poly, ids)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _lineMode = MutableStateFlow(false)
    val lineMode: StateFlow<Boolean> = _lineMode.asStateFlow()

    private val _surveyLegHighlightMode =
        MutableStateFlow<SurveyLegHighlightMode>(SurveyLegHighlightMode.LatestLeg)
    val surveyLegHighlightMode: StateFlow<SurveyLegHighlightMode> =
        _surveyLegHighlightMode.asStateFlow()

    fun setSurveyLegHighlightMode(mode: SurveyLegHighlightMode) {
        _surveyLegHighlightMode.value = mode
    }

    /**
     * Id of the polyline being drawn; null before the first tap of a line and after it is
     * finalized or deleted.
     */
    private val _draftPolylineId = MutableStateFlow<String?>(null)

    init {
        viewModelScope.launch {
            // Reloading must come before the ensure calls so the stroke layer ids are resolved
            // against the freshly loaded topo.
            AppContainer.rebinds.flatMapLatest { projects.currentProjectId }.collect {
                topo.reloadCurrentProjectTopo()
                _planStrokeLayerIds.value = topo.ensurePlanSketchStrokeLayerIds()
                _profileStrokeLayerIds.value = topo.ensureProfileSketchStrokeLayerIds()
            }
        }
    }

    fun setLineMode(enabled: Boolean) {
        // Only the on-to-off transition deletes the draft, so calling this with false while
        // already off changes nothing.
        if (!enabled && _lineMode.value) {
            _draftPolylineId.value?.let { topo.deletePolyline(it) }
            _draftPolylineId.value = null
        }
        _lineMode.value = enabled
        // Turning line mode on starts fresh, so the next tap creates a new draft instead of
        // extending an old one.
        if (enabled) _draftPolylineId.value = null
    }

    fun onMapSingleTap(latitude: Double, longitude: Double) {
        if (!_lineMode.value) return
        viewModelScope.launch {
            // Only the first tap of a line creates the draft; later taps reuse its id, so three
            // taps give one draft with three vertices.
            if (_draftPolylineId.value == null) {
                _draftPolylineId.value = topo.createPolylineDraft()
            }
            // If creating the draft produced no id, this tap adds no vertex.
            val id = _draftPolylineId.value ?: return@launch
            topo.addPolylineVertex(id, latitude, longitude)
        }
    }

    fun finishLineDrawing() {
        _draftPolylineId.value?.let { topo.finalizePolyline(it) }
        // Clearing the id here means a later setLineMode(false) cannot delete the polyline that
        // was just finalized.
        _draftPolylineId.value = null
        _lineMode.value = false
    }

    fun addPointFromMap(latitude: Double, longitude: Double) {
        topo.addPoint("", latitude, longitude, null, null)
    }

    /** Reloads the current project's topo, then the plan and profile stroke layers. */
    fun refreshSketchData() {
        // Runs the same reload-then-ensure sequence as the project collector in init, on demand.
        viewModelScope.launch {
            topo.reloadCurrentProjectTopo()
            _planStrokeLayerIds.value = topo.ensurePlanSketchStrokeLayerIds()
            _profileStrokeLayerIds.value = topo.ensureProfileSketchStrokeLayerIds()
        }
    }
}
