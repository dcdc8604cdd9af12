/*
 * Holds the sketch editor's session state for the plan and profile surfaces as StateFlows:
 * viewport, display options, active tool, selected tab with its work surface, and the survey each
 * surface was last fitted to. Screens read the read-only flows and write through the setters, and
 * each setter replaces the whole value of one or two flows. An init collector follows the current
 * project id across repository rebinds. When that id changes to a non-null project, it puts every
 * flow back to its default.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.dalnetec.data.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.launch

class PlanSketchSessionViewModel : ViewModel() {
    /**
     * Last project id seen by the init collector; each new emission is compared with it, so
     * repeats of the same id leave the state alone.
     */
    private var boundProjectId: String? = null

    /**
     * Defaults are 18 px per metre for plan and 4 px per metre for profile; the init reset writes
     * the same literals, so keep both places in step.
     */
    private val _planViewport = MutableStateFlow(SketchViewport(scalePxPerM = 18f))
    val planViewport: StateFlow<SketchViewport> = _planViewport.asStateFlow()

    private val _profileViewport = MutableStateFlow(SketchViewport(scalePxPerM = 4f))
    val profileViewport: StateFlow<SketchViewport> = _profileViewport.asStateFlow()

    private val _planUi = MutableStateFlow(PlanSketchSurfaceUiState())
    val planUi: StateFlow<PlanSketchSurfaceUiState> = _planUi.asStateFlow()

    private val _profileUi = MutableStateFlow(PlanSketchSurfaceUiState())
    val profileUi: StateFlow<PlanSketchSurfaceUiState> = _profileUi.asStateFlow()

    private val _planTool = MutableStateFlow(PlanSketchTool.PAN)
    val planTool: StateFlow<PlanSketchTool> = _planTool.asStateFlow()

    private val _profileTool = MutableStateFlow(ProfileSketchTool.PAN)
    val profileTool: StateFlow<ProfileSketchTool> = _profileTool.asStateFlow()

    private val _mainTabIndex = MutableStateFlow(PlanSketchMainTab.PLAN.index)
    val mainTabIndex: StateFlow<Int> = _mainTabIndex.asStateFlow()

    private val _workSurface = MutableStateFlow(PlanSketchWorkSurface.PLAN)
    val workSurface: StateFlow<PlanSketchWorkSurface> = _workSurface.asStateFlow()

    /**
     * Null until markPlanSurveyFitted is called; the project reset sets it back to null.
     */
    private val _planFittedSurveyKey = MutableStateFlow<String?>(null)
    val planFittedSurveyKey: StateFlow<String?> = _planFittedSurveyKey.asStateFlow()

    private val _profileFittedSurveyKey = MutableStateFlow<String?>(null)
    val profileFittedSurveyKey: StateFlow<String?> = _profileFittedSurveyKey.asStateFlow()

    init {
        // A project switch resets the session state to its defaults.
        viewModelScope.launch {
            // On each rebinds emission flatMapLatest drops the previous id subscription and
            // re-reads AppContainer.projectRepository, so the id flow of the repository current
            // after a rebind is the one followed.
            AppContainer.rebinds.flatMapLatest { AppContainer.projectRepository.currentProjectId }.collect { projectId ->
                if (projectId == boundProjectId) return@collect
                // Recorded before the null check, so the sequence A, null, A still resets: the
                // bound id is null at the third emission, and A differs from it.
                boundProjectId = projectId
                // A switch to no project keeps the previous session state instead of resetting it.
                if (projectId == null) return@collect
                _planViewport.value = SketchViewport(scalePxPerM = 18f)
                _profileViewport.value = SketchViewport(scalePxPerM = 4f)
                _planUi.value = PlanSketchSurfaceUiState()
                _profileUi.value = PlanSketchSurfaceUiState()
                _planTool.value = PlanSketchTool.PAN
                _profileTool.value = ProfileSketchTool.PAN
                _mainTabIndex.value = PlanSketchMainTab.PLAN.index
                _workSurface.value = PlanSketchWorkSurface.PLAN
                _planFittedSurveyKey.value = null
                _profileFittedSurveyKey.value = null
            }
        }
    }

    /**
     * Takes a nullable key, so passing null clears the plan's fitted marker; the profile
     * counterpart accepts only a non-null key.
     */
    fun markPlanSurveyFitted(surveyKey: String?) {
        _planFittedSurveyKey.value = surveyKey
    }

    fun markProfileSurveyFitted(surveyKey: String) {
        _profileFittedSurveyKey.value = surveyKey
    }

    /**
     * Index and surface are stored together, and nothing here checks that they match.
     */
    fun setMainTab(index: Int, surface: PlanSketchWorkSurface) {
        _mainTabIndex.value = index
        _workSurface.value = surface
    }

    fun setPlanTool(tool: PlanSketchTool) {
        _planTool.value = tool
    }

    fun setProfileTool(tool: ProfileSketchTool) {
        _profileTool.value = tool
    }

    /**
     * Every parameter defaults to the flow's current value, so callers pass only what changed;
     * updatePlanViewport(scalePxPerM = 36f), for example, keeps the center and pan.
     */
    fun updatePlanViewport(
        worldCenterX: Float = _planViewport.value.worldCenterX,
        worldCenterY: Float = _planViewport.value.worldCenterY,
        scalePxPerM: Float = _planViewport.value.scalePxPerM,
        panPx: Offset = _planViewport.value.panPx,
    ) {
        _planViewport.value = SketchViewport(worldCenterX, worldCenterY, scalePxPerM, panPx)
    }

    fun updateProfileViewport(
        worldCenterX: Float = _profileViewport.value.worldCenterX,
        worldCenterY: Float = _profileViewport.value.worldCenterY,
        scalePxPerM: Float = _profileViewport.value.scalePxPerM,
        panPx: Offset = _profileViewport.value.panPx,
    ) {
        _profileViewport.value = SketchViewport(worldCenterX, worldCenterY, scalePxPerM, panPx)
    }

    /**
     * Uses the same default-to-current pattern; copy leaves any other fields of the UI state as
     * they were.
     */
    fun updatePlanUi(
        layerMode: PlanDisplayLayerMode = _planUi.value.layerMode,
        showStationNumbers: Boolean = _planUi.value.showStationNumbers,
        brush: PlanSketchBrushOptions = _planUi.value.brush,
    ) {
        _planUi.value = _planUi.value.copy(layerMode = layerMode, showStationNumbers = showStationNumbers, brush = brush)
    }

    fun updateProfileUi(
        layerMode: PlanDisplayLayerMode = _profileUi.value.layerMode,
        showStationNumbers: Boolean = _profileUi.value.showStationNumbers,
        brush: PlanSketchBrushOptions = _profileUi.value.brush,
    ) {
        _profileUi.value = _profileUi.value.copy(layerMode = layerMode, showStationNumbers = showStationNumbers, brush = brush)
    }
}
