/*
 * Draws the survey sketch editor for the open project as three tabs: plan, profile development and
 * a tools panel. Per-project plan and profile view models supply walls, polylines, annotations and
 * undo/redo flags. A session view model holds viewports, UI options, tools, the selected tab and
 * auto-fit keys, and is updated only through callbacks. Short-lived state such as canvas sizes,
 * pending dimension and text points and in-progress strokes is remembered here and passed down as
 * value and setter pairs. Picking a tool in the tools panel switches to that surface's work tab.
 */
package com.example.dalnetec.ui.plansketch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.PlanSketchAnnotation
import com.example.dalnetec.data.TopoPolyline
import com.example.dalnetec.data.TopoVertex
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.navigation.navigatePrimaryRoute
import com.example.dalnetec.ui.importexport.exportPlanSvg
import com.example.dalnetec.ui.importexport.exportProfileSvg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every flow, remember and effect comes before the early return for a missing project. This keeps
 * the call order the same whether or not a project is open.
 */
@Composable
fun PlanSketchScreen(
    modifier: Modifier = Modifier,
    initialTab: PlanSketchMainTab = PlanSketchMainTab.PLAN,
) {
    // A null id means no project is open. The id keys both sketch view models and both refresh
    // effects, and it drives the early return below.
    val projectId by AppContainer.projectRepository.currentProjectId.collectAsStateWithLifecycle()
    // Keyed by project so each project gets its own view model instance; with no project open,
    // every null state shares the single "no_project" instance. Each class has its own key: one
    // key for both would make the store swap (and clear) one view model for the other.
    val planVm: PlanSketchViewModel = viewModel(key = "plan_" + (projectId ?: "no_project"))
    val profileVm: ProfileSketchViewModel = viewModel(key = "profile_" + (projectId ?: "no_project"))
    // Created without a key, so one instance serves every project. The viewports, tools, tab and
    // brush settings it holds stay the same across a project switch.
    val sessionVm: PlanSketchSessionViewModel = viewModel()
    val planViewport by sessionVm.planViewport.collectAsStateWithLifecycle()
    val profileViewport by sessionVm.profileViewport.collectAsStateWithLifecycle()
    val planUi by sessionVm.planUi.collectAsStateWithLifecycle()
    val profileUi by sessionVm.profileUi.collectAsStateWithLifecycle()
    val planTool by sessionVm.planTool.collectAsStateWithLifecycle()
    val profileTool by sessionVm.profileTool.collectAsStateWithLifecycle()
    val mainTabIndex by sessionVm.mainTabIndex.collectAsStateWithLifecycle()
    val workSurfaceStored by sessionVm.workSurface.collectAsStateWithLifecycle()
    // These keys record the survey each viewport was last auto-fitted to. The work tabs receive a
    // key and a callback that stores a new one through markPlanSurveyFitted or
    // markProfileSurveyFitted.
    val sketchAutoFitPlanForSurveyKey by sessionVm.planFittedSurveyKey.collectAsStateWithLifecycle()
    val sketchAutoFitProfileForSurveyKey by sessionVm.profileFittedSurveyKey.collectAsStateWithLifecycle()
    // Stations and shots feed both work tabs. They also feed the profile station map and the
    // segment helpers used by profile export.
    val stations by AppContainer.surveyRepository.stations.collectAsStateWithLifecycle()
    val shots by AppContainer.surveyRepository.shots.collectAsStateWithLifecycle()
    val planWalls by planVm.wallPolylines.collectAsStateWithLifecycle()
    val topoLayers by AppContainer.topoRepository.layers.collectAsStateWithLifecycle()
    val planAnns by planVm.planAnnotations.collectAsStateWithLifecycle()
    val profilePolylines by profileVm.profilePolylines.collectAsStateWithLifecycle()
    val profileAnns by profileVm.profileAnnotations.collectAsStateWithLifecycle()
    // All four flags are collected even though the tools panel shows only one pair. toolsOnProfile
    // chooses which pair reaches the panel.
    val planUndoEnabled by planVm.canUndo.collectAsStateWithLifecycle()
    val planRedoEnabled by planVm.canRedo.collectAsStateWithLifecycle()
    val profUndoEnabled by profileVm.canUndo.collectAsStateWithLifecycle()
    val profRedoEnabled by profileVm.canRedo.collectAsStateWithLifecycle()

    val navController = LocalNavController.current
    val density = LocalDensity.current
    // Held with plain remember, like the radius below, so it goes back to true when the screen is
    // recreated.
    var snapStations by remember { mutableStateOf(true) }
    // Station snap radius in dp, set from the tools panel. It is not stored in the session view
    // model, so it resets to 1.5 when the screen is recreated.
    var snapRadiusDp by remember { mutableFloatStateOf(1.5f) }
    // Both sizes are Size.Zero until the matching work tab reports its measured size through the
    // setter passed to it. An export run before that tab has laid out receives a zero size.
    var canvasSizePx by remember { mutableStateOf(Size.Zero) }
    var profileCanvasSizePx by remember { mutableStateOf(Size.Zero) }
    // World coordinates of the first dimension point. Null means no measurement is pending; the
    // effect below and the profile delete shortcut reset it.
    var dimMeasureFirstPlan by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var planTextWorld by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var planTextInput by remember { mutableStateOf("") }
    var dimMeasureFirstProfile by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var profileTextWorld by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    var profileTextInput by remember { mutableStateOf("") }

    // These snapshot lists sit above the tab switch, so their contents survive when a work tab
    // leaves composition as the user changes tabs.
    val planDraftStroke = remember { mutableStateListOf<TopoVertex>() }
    val planEraserTrace = remember { mutableStateListOf<TopoVertex>() }
    // Walls painted in this session but not yet in planWalls. The project effect clears them, and
    // plan export merges them with planWalls.
    val planPaintedWalls = remember {
        mutableStateListOf<TopoPolyline>()
    }
    val planPaintedAnnotations = remember { mutableStateListOf<PlanSketchAnnotation>() }
    val profileDraftStroke = remember { mutableStateListOf<TopoVertex>() }
    val profileEraserTrace = remember { mutableStateListOf<TopoVertex>() }

    val strokeLayerIds by planVm.strokeLayerIds.collectAsStateWithLifecycle()

    // The profile tab takes its stroke width in pixels, so the dp brush width is converted on
    // every composition: 3 dp at density 2.0 gives 6 px. The plan tab gets the brush unconverted.
    val profileStrokeWidthPx = with(density) { profileUi.brush.strokeWidthDp.dp.toPx() }
    // Profile eraser radius, e.g. 44 px at density 2.0.
    val profileEraserRadiusPx = with(density) { 22.dp.toPx() }

    // Holds canvas size, world center, scale and pan, copied from the plan viewport by the effect
    // below. Plan export reads its values from here.
    val planHost = remember { PlanSketchPlanWorkTabHost() }
    // Surface edited by the tools panel; follows the work surface while another tab is open.
    var toolsPanelSurface by remember { mutableStateOf(PlanSketchWorkSurface.PLAN) }
    // True when the tools panel is editing the profile surface. The brush, undo/redo and export
    // actions then act on the profile side.
    val toolsOnProfile = toolsPanelSurface == PlanSketchWorkSurface.PROFILE_DEV
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val resources = LocalResources.current
    // The scope is tied to this composition, so a launched SVG export is cancelled when the screen
    // leaves composition.
    val exportScope = rememberCoroutineScope()

    // While the plan or profile tab is shown, the panel surface follows the stored work surface.
    // While the tools tab is open the effect leaves it alone, so the panel's own surface switch is
    // not overwritten.
    LaunchedEffect(workSurfaceStored, mainTabIndex) {
        if (mainTabIndex != PlanSketchMainTab.TOOLS.index) {
            toolsPanelSurface = workSurfaceStored
        }
    }

    // This runs on first composition and on every project change, including a change to null. It
    // drops painted walls and annotations from the old project before both view models reload.
    LaunchedEffect(projectId) {
        planPaintedWalls.clear()
        planPaintedAnnotations.clear()
        planVm.refreshSketchData()
        profileVm.refreshSketchData()
    }
    // Keyed on projectId so the observer sees the current id. Adding an observer to a resumed
    // lifecycle replays events up to ON_RESUME, so one refresh also fires as soon as this effect
    // starts.
    DisposableEffect(lifecycleOwner, projectId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && projectId != null) {
                planVm.refreshSketchData()
                profileVm.refreshSketchData()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose or on a key change keeps only one observer registered,
        // so each resume triggers one refresh.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keeps planHost matching the session viewport and canvas size, so plan export uses the view
    // the plan tab shows.
    LaunchedEffect(canvasSizePx, planViewport) {
        planHost.canvasSize = canvasSizePx
        planHost.worldCenterE = planViewport.worldCenterX
        planHost.worldCenterN = planViewport.worldCenterY
        planHost.scalePxPerM = planViewport.scalePxPerM
        planHost.panPx = planViewport.panPx
    }

    // Drop a pending first dimension point when leaving the dimension tool.
    LaunchedEffect(planTool) {
        if (planTool != PlanSketchTool.DIMENSION) {
            dimMeasureFirstPlan = null
        }
    }
    // This profile version clears only the dimension point. A pending profile text position stays
    // until the delete shortcut or the profile tab clears it.
    LaunchedEffect(profileTool) {
        if (profileTool != ProfileSketchTool.DIMENSION) {
            dimMeasureFirstProfile = null
        }
    }

    // With no project open, only a centered message is drawn. No tabs appear and the session tab
    // state is left as it was.
    if (projectId == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                stringResource(R.string.plan_sketch_no_project),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        return
    }

    // Exports what the plan or profile tab last showed: its canvas size and viewport.
    val exportCurrentView: (Boolean) -> Unit = { svg ->
        if (toolsOnProfile) {
            // Built again on every export call from the current stations and shots. The same map
            // is passed to the leg, radial and wall dimension helpers so they all place stations
            // alike.
            val stationMap = surveyProfileStationMap(stations, shots)
            runProfileSketchExport(
                context, resources, svg, profileCanvasSizePx,
                profileViewport.worldCenterX, profileViewport.worldCenterY,
                profileViewport.scalePxPerM, profileViewport.panPx, stationMap,
                surveyProfileLegSegments(shots, stationMap),
                surveyProfileRadialSegments(stations, shots, stationMap),
                surveyProfileWallDimensions(shots, stationMap),
                profilePolylines, profileAnns, topoLayers,
            )
        } else {
            // Plan export takes its canvas and viewport values from planHost, not from
            // planViewport, and merges stored and painted walls into one list.
            runPlanSketchExport(
                context, resources, svg, planHost.canvasSize, planHost.worldCenterE,
                planHost.worldCenterN, planHost.scalePxPerM, planHost.panPx,
                mergePlanSketchEditableWalls(planWalls, planPaintedWalls),
                stations, shots, planAnns, topoLayers,
            )
        }
    }

    // The tab row sits on top, and a weighted box below fills the remaining height with the
    // selected tab's content.
    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        // The indicator follows mainTabIndex from the session view model. Taps only call
        // setMainTab, so the selection changes once the session flow emits.
        PrimaryTabRow(
            selectedTabIndex = mainTabIndex,
        ) {
            Tab(
                selected = mainTabIndex == PlanSketchMainTab.PLAN.index,
                onClick = {
                    sessionVm.setMainTab(
                        PlanSketchMainTab.PLAN.index,
                        PlanSketchWorkSurface.PLAN,
                    )
                },
                text = { Text(stringResource(R.string.plan_sketch_tab_plan)) },
            )
            Tab(
                selected = mainTabIndex == PlanSketchMainTab.PROFILE_DEV.index,
                onClick = {
                    sessionVm.setMainTab(
                        PlanSketchMainTab.PROFILE_DEV.index,
                        PlanSketchWorkSurface.PROFILE_DEV,
                    )
                },
                text = { Text(stringResource(R.string.plan_sketch_profile)) },
            )
            // Opening the tools tab passes the stored work surface, so the panel starts on the
            // surface last worked on.
            Tab(
                selected = mainTabIndex == PlanSketchMainTab.TOOLS.index,
                onClick = {
                    sessionVm.setMainTab(
                        PlanSketchMainTab.TOOLS.index,
                        workSurfaceStored,
                    )
                },
                text = { Text(stringResource(R.string.plan_sketch_tab_tools_panel)) },
            )
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // There is no branch for the tools index or any other value. In those cases nothing is
            // drawn here, and the tools panel below fills the box on its own.
            when (mainTabIndex) {
                PlanSketchMainTab.PLAN.index -> {
                    // Arguments are positional and must follow the tab's parameter order. Viewport
                    // changes go to the session view model, while draft, eraser and painted lists
                    // are shared by reference so the tab edits them directly.
                    PlanSketchPlanWorkTab(
                        projectId,
                        stations,
                        shots,
                        topoLayers,
                        planWalls,
                        planPaintedWalls,
                        planPaintedAnnotations,
                        strokeLayerIds,
                        planAnns,
                        dimMeasureFirstPlan,
                        { dimMeasureFirstPlan = it },
                        planTextWorld,
                        { planTextWorld = it },
                        planTextInput,
                        { planTextInput = it },
                        planUi.layerMode,
                        { sessionVm.updatePlanUi(layerMode = it) },
                        planUi.showStationNumbers,
                        { sessionVm.updatePlanUi(showStationNumbers = it) },
                        planTool,
                        planUi.brush,
                        snapStations,
                        snapRadiusDp,
                        planVm,
                        canvasSizePx,
                        { canvasSizePx = it },
                        planViewport.worldCenterX,
                        planViewport.worldCenterY,
                        planViewport.scalePxPerM,
                        planViewport.panPx,
                        { sessionVm.updatePlanViewport(scalePxPerM = it) },
                        { sessionVm.updatePlanViewport(panPx = it) },
                        { centerX, centerY, scale, pan -> sessionVm.updatePlanViewport(centerX, centerY, scale, pan) },
                        sketchAutoFitPlanForSurveyKey,
                        { sessionVm.markPlanSurveyFitted(it) },
                        planHost,
                        planDraftStroke,
                        planEraserTrace,
                        true,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // The profile tab receives brush fields one by one, plus the converted stroke
                // width and the fixed eraser radius, not the whole brush object.
                PlanSketchMainTab.PROFILE_DEV.index ->
                    ProfileSketchWorkTab(
                        projectId,
                        stations,
                        shots,
                        topoLayers,
                        profilePolylines,
                        profileAnns,
                        profileUi.layerMode,
                        { sessionVm.updateProfileUi(layerMode = it) },
                        profileUi.showStationNumbers,
                        { sessionVm.updateProfileUi(showStationNumbers = it) },
                        profileTool,
                        profileUi.brush.colorIndex,
                        profileUi.brush.fillIndex,
                        profileStrokeWidthPx,
                        profileUi.brush.strokeClosed,
                        profileUi.brush.strokeContinuity,
                        profileEraserRadiusPx,
                        profileVm,
                        profileCanvasSizePx,
                        { profileCanvasSizePx = it },
                        profileViewport.worldCenterX,
                        profileViewport.worldCenterY,
                        profileViewport.scalePxPerM,
                        profileViewport.panPx,
                        { sessionVm.updateProfileViewport(scalePxPerM = it) },
                        { sessionVm.updateProfileViewport(panPx = it) },
                        dimMeasureFirstProfile,
                        { dimMeasureFirstProfile = it },
                        profileTextWorld,
                        { profileTextWorld = it },
                        profileTextInput,
                        { profileTextInput = it },
                        profileDraftStroke,
                        profileEraserTrace,
                        { centerX, centerY, scale, pan -> sessionVm.updateProfileViewport(centerX, centerY, scale, pan) },
                        sketchAutoFitProfileForSurveyKey,
                        { sessionVm.markProfileSurveyFitted(it) },
                        true,
                        modifier = Modifier.fillMaxSize(),
                    )
            }

            // Drawn inside the same box as the work tabs, and only while the tools tab is
            // selected.
            if (mainTabIndex == PlanSketchMainTab.TOOLS.index) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                    ) {
                        // The scrolling column takes the space left after the back button at the
                        // bottom.
                        PlanSketchToolsPanelContent(
                            toolsPanelSurface,
                            { surface ->
                                toolsPanelSurface = surface
                                // A surface switch inside the panel stays on the tools tab. It
                                // records the new surface as the stored work surface, and the
                                // panel copy is set first so the panel redraws on the new surface
                                // at once.
                                sessionVm.setMainTab(PlanSketchMainTab.TOOLS.index, surface)
                            },
                            planTool,
                            profileTool,
                            { newTool ->
                                toolsPanelSurface = PlanSketchWorkSurface.PLAN
                                // Choosing a plan tool sets the tool and then jumps to the plan
                                // tab. The panel surface is set to plan first so later brush and
                                // undo actions target the plan.
                                sessionVm.setPlanTool(newTool)
                                sessionVm.setMainTab(PlanSketchMainTab.PLAN.index, PlanSketchWorkSurface.PLAN)
                            },
                            { newTool ->
                                toolsPanelSurface = PlanSketchWorkSurface.PROFILE_DEV
                                // The profile version works the same way: the tool is set first,
                                // then the profile development tab opens.
                                sessionVm.setProfileTool(newTool)
                                sessionVm.setMainTab(
                                    PlanSketchMainTab.PROFILE_DEV.index,
                                    PlanSketchWorkSurface.PROFILE_DEV,
                                )
                            },
                            (if (toolsOnProfile) profileUi else planUi).brush,
                            { brush ->
                                if (toolsOnProfile) {
                                    // Brush edits go to the UI state of the surface chosen by
                                    // toolsOnProfile, not the one last drawn.
                                    sessionVm.updateProfileUi(brush = brush)
                                } else {
                                    sessionVm.updatePlanUi(brush = brush)
                                }
                            },
                            snapStations,
                            { snapStations = it },
                            snapRadiusDp,
                            { snapRadiusDp = it },
                            if (toolsOnProfile) profUndoEnabled else planUndoEnabled,
                            if (toolsOnProfile) profRedoEnabled else planRedoEnabled,
                            {
                                // Undo and redo go to the view model of the panel's current
                                // surface, matching the enabled flags given to the panel.
                                if (toolsOnProfile) {
                                    profileVm.undo()
                                } else {
                                    planVm.undo()
                                }
                            },
                            {
                                if (toolsOnProfile) {
                                    profileVm.redo()
                                } else {
                                    planVm.redo()
                                }
                            },
                            {
                                // Plan delete shortcut: sets the plan DELETE tool and opens the
                                // plan tab. Pending plan dimension and text state are left
                                // untouched.
                                toolsPanelSurface = PlanSketchWorkSurface.PLAN
                                sessionVm.setPlanTool(PlanSketchTool.DELETE)
                                sessionVm.setMainTab(PlanSketchMainTab.PLAN.index, PlanSketchWorkSurface.PLAN)
                            },
                            {
                                toolsPanelSurface = PlanSketchWorkSurface.PROFILE_DEV
                                // The pending text position is cleared too, because the
                                // profileTool effect only drops the first dimension point.
                                dimMeasureFirstProfile = null
                                profileTextWorld = null
                                // DELETE_ANNOTATION is set after both pending profile points are
                                // cleared, so the profile tab opens with no half-finished
                                // dimension or text.
                                sessionVm.setProfileTool(ProfileSketchTool.DELETE_ANNOTATION)
                                sessionVm.setMainTab(
                                    PlanSketchMainTab.PROFILE_DEV.index,
                                    PlanSketchWorkSurface.PROFILE_DEV,
                                )
                            },
                            onExportPng = { exportCurrentView(false) },
                            onExportSvg = { exportCurrentView(true) },
                            onExportSurveySvgWalls = {
                                // Main: the export toasts must come from the main thread.
                                exportScope.launch(Dispatchers.Main) {
                                    // The plan or profile SVG export is chosen from toolsOnProfile
                                    // when the coroutine is launched. Both calls get the screen's
                                    // context and resources.
                                    if (toolsOnProfile) exportProfileSvg(context, resources) else exportPlanSvg(context, resources)
                                }
                            },
                        )
                    }
                    // Sits below the scroll area, so it stays visible. It navigates to the primary
                    // "stations" route.
                    PlanSketchBackToStationsButton(
                        { navController.navigatePrimaryRoute("stations") },
                    )
                }
            }
        }
    }
}
