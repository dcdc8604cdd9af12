/*
 * Renders the map tab for the current project, or only a message when none is selected. Stations
 * and shots come from the survey repository, and layers, drawn points, polylines, walls, line mode
 * and highlight mode come from MapViewModel, all collected as lifecycle-aware state. The derived
 * plan geometry, station markers, highlight segments and fit points are cached with remember and
 * recomputed only when their keys change. A plan/profile switch picks the map content and the
 * controls beneath it. Map gestures, line buttons, highlight chips and a branch-picker dialog all
 * call back into the view model.
 */
package com.example.dalnetec.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.ui.plansketch.PlanDisplayLayerMode
import com.example.dalnetec.ui.plansketch.PlanDisplayLayerSelector
import kotlinx.coroutines.flow.flowOf

/**
 * Map of the current project: the survey plan on the [org.osmdroid.views.MapView] (no tiles) or
 * the developed profile, cave summary, line mode, long press = point, highlighting of shots.
 */
@Composable
fun MapScreen(modifier: Modifier = Modifier) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so it survives
    // recomposition and configuration changes instead of being rebuilt.
    val vm: MapViewModel = viewModel()
    val projectId by AppContainer.projectRepository.currentProjectId.collectAsStateWithLifecycle()

    // With no current project, only the message shows.
    if (projectId == null) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.map_no_project_message),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Everything below, including the view-model flows and the resume effect, is composed only
        // while a project id is present.
        return
    }

    val stations by AppContainer.surveyRepository.stations.collectAsStateWithLifecycle()
    val shots by AppContainer.surveyRepository.shots.collectAsStateWithLifecycle()
    val layers by vm.layers.collectAsStateWithLifecycle()
    val points by vm.points.collectAsStateWithLifecycle()
    val polylines by vm.polylines.collectAsStateWithLifecycle()
    val planWalls by vm.planWallPolylines.collectAsStateWithLifecycle()
    val profileWalls by vm.profileWallPolylines.collectAsStateWithLifecycle()
    val lineMode by vm.lineMode.collectAsStateWithLifecycle()
    val highlightMode by vm.surveyLegHighlightMode.collectAsStateWithLifecycle()
    // projectId is a delegated property, so it is not smart-cast after the null check; the ?.let
    // with a flowOf(null) fallback still gives a non-null flow, rebuilt only when projectId
    // changes.
    val entranceFlow = remember(projectId) {
        projectId?.let { AppContainer.entranceReferenceRepository.entrancePointId(it) } ?: flowOf(null)
    }
    val entrancePointId by entranceFlow.collectAsStateWithLifecycle(initialValue = null)

    // Sketch data is re-read every time the screen resumes, not only on first composition.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refreshSketchData() }

    // These choices use remember, not rememberSaveable, so they reset to plan view, both layers,
    // hidden station numbers and a closed picker whenever the screen leaves composition.
    var displayMode by remember { mutableStateOf(MapViewDisplayMode.PLAN) }
    var layerMode by remember { mutableStateOf(PlanDisplayLayerMode.BOTH) }
    var showStationNumbers by remember { mutableStateOf(false) }
    var showBranchPicker by remember { mutableStateOf(false) }
    // Fits the plan once per project, survey data and new map view (back from the profile);
    // emptied by onAutoFitApplied.
    var planFitted by remember(projectId, stations, shots, planWalls, displayMode) { mutableStateOf(false) }

    // This serves as a remember key for the summary, so a new Resources instance re-runs the
    // summary builder.
    val resources = LocalResources.current
    val summary = remember(resources, stations, shots, points, entrancePointId) {
        buildMapTopoSummaryText(resources, stations, shots, points, entrancePointId)
    }
    // Both subtitles are read during composition and used as keys, so the markers are rebuilt when
    // the subtitle text changes as well as when the stations change.
    val subtitleReference = stringResource(R.string.map_station_marker_reference)
    val subtitlePost = stringResource(R.string.map_station_marker_post)
    val markers = remember(stations, subtitleReference, subtitlePost) {
        surveyPlanStationMarkers(stations, subtitleReference, subtitlePost)
    }
    // Legs, radials and left/right segments depend only on stations and shots, so they stay cached
    // while the highlight mode, line mode or display mode changes.
    val legs = remember(stations, shots) { surveyLegWireSegmentsPlan(stations, shots) }
    val radials = remember(stations, shots) { surveyRadialSegmentsPlan(stations, shots) }
    val leftRight = remember(stations, shots) { surveyPlanLeftRightSegments(stations, shots) }
    val highlight = remember(stations, shots, highlightMode) {
        // The when has no else branch, so any new SurveyLegHighlightMode subtype has to be handled
        // here before the code compiles. For LatestLeg, listOfNotNull turns a null latest segment
        // into an empty list.
        when (val m = highlightMode) {
            SurveyLegHighlightMode.None -> emptyList()
            SurveyLegHighlightMode.LatestLeg -> listOfNotNull(surveyLatestLegSegmentPlan(stations, shots))
            is SurveyLegHighlightMode.OutgoingBranch ->
                surveyDescendantLegSegmentsPlan(stations, shots, m.fromStationId)
        }
    }
    // Once planFitted is true, the fit list is empty and the plan map gets no auto-fit target.
    // When any key of planFitted changes, it resets to false and the fit points are computed
    // again. For example, going to the profile and back changes displayMode, which resets
    // planFitted to false and fits the plan once more.
    val fitPoints = remember(stations, legs, radials, planWalls, planFitted) {
        if (planFitted) emptyList() else surveyPlanDisplayFitPoints(stations, legs, radials, planWalls)
    }

    Column(modifier = modifier.fillMaxSize()) {
        Text(
            text = stringResource(R.string.map_offline_speleo_banner),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            when (displayMode) {
                // The markers list is passed both as station markers and as number labels.
                // onAutoFitApplied sets planFitted, which empties fitPoints on the next
                // recomposition, so the fit is applied once.
                MapViewDisplayMode.PLAN -> OsmMapContent(
                    layers = layers,
                    points = points,
                    polylines = polylines,
                    surveyLegWireSegments = legs,
                    surveyLegHighlightSegments = highlight,
                    surveyRadialSegments = radials,
                    surveyLeftRightSegments = leftRight,
                    surveyStationMarkers = markers,
                    surveyStationNumberLabels = markers,
                    autoFitPoints = fitPoints,
                    onAutoFitApplied = { planFitted = true },
                    onMapLongPress = { n, e -> vm.addPointFromMap(n, e) },
                    onMapSingleTap = { n, e -> vm.onMapSingleTap(n, e) },
                    modifier = Modifier.fillMaxSize()
                )
                // The profile view takes the raw stations and shots rather than the plan geometry
                // computed above, together with the layer mode and station-number toggle set in
                // the bottom selector.
                MapViewDisplayMode.PROFILE_DEV -> MapDevelopedProfileContent(
                    stations = stations,
                    shots = shots,
                    profileWallPolylines = profileWalls,
                    layers = layers,
                    layerMode = layerMode,
                    showStationNumbers = showStationNumbers,
                    modifier = Modifier.fillMaxSize()
                )
            }
            MapPlanCoupeSwitcher(
                mode = displayMode,
                onModeChange = { displayMode = it },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(top = 8.dp)
            )
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .widthIn(max = 240.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                shape = MaterialTheme.shapes.small
            ) {
                Text(
                    text = summary,
                    modifier = Modifier.padding(8.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        when (displayMode) {
            MapViewDisplayMode.PLAN -> Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = stringResource(
                        if (lineMode) R.string.map_line_mode_hint else R.string.map_long_press_hint
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                if (radials.isNotEmpty()) {
                    Text(
                        text = stringResource(R.string.map_radials_hint),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While line mode is on, Finish and Cancel replace Start. Cancel only calls
                    // setLineMode(false).
                    if (lineMode) {
                        Button(onClick = { vm.finishLineDrawing() }) {
                            Text(stringResource(R.string.map_line_finish))
                        }
                        OutlinedButton(onClick = { vm.setLineMode(false) }) {
                            Text(stringResource(R.string.map_line_cancel))
                        }
                    } else {
                        Button(onClick = { vm.setLineMode(true) }) {
                            Text(stringResource(R.string.map_line_start))
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(
                        selected = highlightMode == SurveyLegHighlightMode.None,
                        onClick = { vm.setSurveyLegHighlightMode(SurveyLegHighlightMode.None) },
                        label = { Text(stringResource(R.string.map_highlight_none)) }
                    )
                    FilterChip(
                        selected = highlightMode == SurveyLegHighlightMode.LatestLeg,
                        onClick = { vm.setSurveyLegHighlightMode(SurveyLegHighlightMode.LatestLeg) },
                        label = { Text(stringResource(R.string.map_highlight_latest)) }
                    )
                    // This chip sets no mode itself; it only opens the picker. It shows as
                    // selected for any OutgoingBranch, whichever station that mode holds.
                    FilterChip(
                        selected = highlightMode is SurveyLegHighlightMode.OutgoingBranch,
                        onClick = { showBranchPicker = true },
                        label = { Text(stringResource(R.string.map_highlight_branch)) }
                    )
                }
            }
            MapViewDisplayMode.PROFILE_DEV -> PlanDisplayLayerSelector(
                mode = layerMode,
                onModeChange = { layerMode = it },
                showStationNumbers = showStationNumbers,
                onShowStationNumbersChange = { showStationNumbers = it }
            )
        }
    }

    // Picking a station sets OutgoingBranch with that station's id and closes the dialog.
    // Dismissing the dialog or pressing Cancel closes it and leaves the highlight unchanged.
    if (showBranchPicker) {
        AlertDialog(
            onDismissRequest = { showBranchPicker = false },
            title = { Text(stringResource(R.string.map_pick_branch_station_title)) },
            text = {
                if (stations.isEmpty()) {
                    Text(stringResource(R.string.map_pick_branch_station_empty))
                } else {
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        items(stations, key = { it.id }) { st ->
                            TextButton(
                                onClick = {
                                    vm.setSurveyLegHighlightMode(
                                        SurveyLegHighlightMode.OutgoingBranch(st.id)
                                    )
                                    showBranchPicker = false
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(st.code, modifier = Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showBranchPicker = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            }
        )
    }
}
