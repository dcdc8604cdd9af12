/*
 * Shows the selected project's survey stations and shots on a screen with two tabs, a station list
 * and a legbook. Above the tabs are the stored entry mode and a button that opens the plan sketch.
 * StationsScreen reads the project id, stations and shots from StationsViewModel flows and project
 * names from AppContainer, and shows only a message when no project is selected. Two local flags
 * open StationFormDialog, which adds a station, and TerrainShotEntryDialog, which adds a shot;
 * both pass their input on to view model methods. A flag in the back stack entry's saved state can
 * reopen the shot dialog with its departure station preset, and parseSurveyDouble turns typed
 * numbers into doubles, accepting a comma as the decimal mark.
 */
package com.example.dalnetec.ui.survey

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.surveyEntryModeFlow
import com.example.dalnetec.disto.FieldDeviceErrorToastEffect
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.navigation.navigatePrimaryRoute
import com.example.dalnetec.navigation.PocketTopoRoutes
import com.example.dalnetec.navigation.RadialSurveyNavigation

/**
 * Container colour of the plan sketch button, with white text drawn on it.
 */
private val StationsSketchNavOrange = Color(0xFFF57C00)

/**
 * Composes the project screen from view model state, or only a message when no project is
 * selected; every dialog and callback below reads the same local state.
 */
@Composable
fun StationsScreen(modifier: Modifier = Modifier) {
    // Called before the early return below, so it is composed whether or not a project is
    // selected.
    FieldDeviceErrorToastEffect()
    val navController = LocalNavController.current
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the same view
    // model and its flows outlive recompositions of this screen.
    val vm: StationsViewModel = viewModel()
    val currentProjectId by vm.currentProjectId.collectAsStateWithLifecycle()
    val projects by AppContainer.projectRepository.projects.collectAsStateWithLifecycle()
    // Recomputed only when the project list or the current id changes; it yields null when no
    // project is selected or when the id matches no project, e.g. projects with ids "a" and "b"
    // and current id "c" give null.
    val projectName = remember(projects, currentProjectId) {
        if (currentProjectId == null) null
        else projects.find { it.id == currentProjectId }?.name
    }
    val stations by vm.stations.collectAsStateWithLifecycle()
    val shots by vm.shots.collectAsStateWithLifecycle()
    // Dialog visibility lives in composition state, so the dialogs close if this screen leaves
    // composition.
    var showTerrainFormDialog by remember { mutableStateOf(false) }
    // Departure station preset for the shot dialog; null means the dialog gets no preset.
    var terrainFormDefaultFromStationId by remember { mutableStateOf<String?>(null) }
    var showAddStationDialog by remember { mutableStateOf(false) }
    // 0 = station list, 1 = legbook, shown first.
    var selectedTab by remember { mutableIntStateOf(1) }

    // Reopens the shot entry dialog when a returning screen sets the flag in the saved state.
    val reopenSaveHandle = navController.currentBackStackEntry?.savedStateHandle
    // Keyed on the handle, so collection restarts when the current back stack entry changes; with
    // no entry the effect ends at once.
    LaunchedEffect(reopenSaveHandle) {
        val h = reopenSaveHandle ?: return@LaunchedEffect
        // The state flow gives the stored value first and then each change, and a false value is
        // ignored.
        h.getStateFlow(RadialSurveyNavigation.RESULT_REOPEN_TERRAIN, false).collect { reopen ->
            if (!reopen) return@collect
            // The flag is cleared before acting, so a later collection of the same handle sees
            // false and does not open the dialog a second time.
            h.remove<Boolean>(RadialSurveyNavigation.RESULT_REOPEN_TERRAIN)
            // The radial screen hands back its departure station, so the dialog reopens on it.
            terrainFormDefaultFromStationId =
                h.remove<String>(RadialSurveyNavigation.RESULT_TERRAIN_FROM_STATION_ID)
            // If no station id was handed back, the remove above returns null and the dialog opens
            // with no preset.
            showTerrainFormDialog = true
        }
    }

    // The early return means the entry mode, the tabs, the buttons and both dialogs are composed
    // only while a project is selected.
    if (currentProjectId == null) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.stations_no_project_message),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        return
    }

    val context = LocalContext.current
    // remember(context) keeps one flow instance across recompositions, so collection is not
    // restarted; VISUAL_TOPO is shown until the stored value arrives.
    val entryModeStored by remember(context) { context.surveyEntryModeFlow() }.collectAsStateWithLifecycle(
        initialValue = SurveyEntryMode.VISUAL_TOPO
    )
    // As a when expression over the enum, it must cover every mode, so adding a mode stops
    // compilation until a label is added here.
    val entryModeLabel = when (entryModeStored) {
        SurveyEntryMode.POCKETOPO -> stringResource(R.string.stations_entry_mode_pocketopo)
        SurveyEntryMode.VISUAL_TOPO -> stringResource(R.string.stations_entry_mode_visual_topo)
    }

    Box(modifier = modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.stations_entry_mode_current, entryModeLabel),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f)
                )
                // The sketch route is a plain string, while the station detail routes below are
                // built through PocketTopoRoutes.
                Button(
                    onClick = { navController.navigatePrimaryRoute("plan_sketch") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = StationsSketchNavOrange,
                        contentColor = Color.White
                    )
                ) {
                    Text(stringResource(R.string.stations_btn_plan_sketch))
                }
            }
            Text(
                text = stringResource(R.string.stations_entry_mode_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp)
            )
            // The tab index doubles as the switch for both the tab content and the floating
            // button.
            TabRow(selectedTabIndex = selectedTab) {
                Tab(
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 },
                    text = { Text(stringResource(R.string.stations_tab_list)) }
                )
                Tab(
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 },
                    text = { Text(stringResource(R.string.stations_tab_legbook)) }
                )
            }
            // weight(1f) gives the tab content the height left under the header rows, so the list
            // scrolls inside it rather than pushing the tabs off the screen.
            if (selectedTab == 0) {
                StationsListTab(
                    stations = stations,
                    onOpenStationDetail = { stationId ->
                        navController.navigate(PocketTopoRoutes.stationDetailRoute(stationId))
                    },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                )
            } else
            // Rows hand over the departure station's id, and the detail route is built from it.
            SurveyLegbookTab(
                stations = stations,
                shots = shots,
                onOpenStationDetail = { stationId ->
                    navController.navigate(PocketTopoRoutes.stationDetailRoute(stationId))
                },
                entryMode = entryModeStored,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            )
        }

        // The list tab adds a station; the legbook tab opens the shot entry dialog.
        if (selectedTab == 0) {
            // Aligned to the Box rather than the Column, so the button floats over the tab
            // content.
            FloatingActionButton(
                onClick = { showAddStationDialog = true },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(20.dp)
            ) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.stations_fab_cd))
            }
        } else
        FloatingActionButton(
            onClick = {
                terrainFormDefaultFromStationId = null
                showTerrainFormDialog = true
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
        ) {
            // Before opening the dialog, the shot button clears the preset station, so one handed
            // back earlier from the radial screen is not reused.
            Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.stations_fab_terrain_cd))
        }
    }

    // The message is read here because stringResource is composable and cannot be called inside
    // the non-composable result callback.
    if (showAddStationDialog) {
        val codeTakenMessage = stringResource(R.string.stations_error_code_taken)
        // The coordinates start at "0", so confirming without editing them places the station at
        // 0, 0, 0; the flag is cleared before the view model call, so the dialog closes before the
        // result is known.
        StationFormDialog(
            title = stringResource(R.string.stations_add_title),
            initialCode = "",
            initialE = "0",
            initialN = "0",
            initialZ = "0",
            initialNote = "",
            initialReference = false,
            initialLocked = false,
            confirmLabel = stringResource(R.string.stations_save),
            cancelLabel = stringResource(R.string.project_cancel),
            errorCoords = stringResource(R.string.stations_error_coords),
            onDismiss = { showAddStationDialog = false },
            onConfirm = { code, e, n, z, note, isReference, isLocked ->
                showAddStationDialog = false
                // A null id means the code is already used in the project.
                vm.addStation(code, e, n, z, isReference, isLocked, note) { id ->
                    if (id == null) Toast.makeText(context, codeTakenMessage, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    if (showTerrainFormDialog) {
        // This dialog's callbacks do not clear the flag; only onDismiss does. onResult is passed
        // to the view model unchanged, so the dialog itself handles the outcome of each save.
        TerrainShotEntryDialog(
            entryMode = entryModeStored,
            stations = stations,
            shots = shots,
            initialFromStationId = terrainFormDefaultFromStationId,
            expeditionLabel = projectName,
            errorParse = stringResource(R.string.stations_shot_error_parse),
            errorTarget = stringResource(R.string.stations_shot_error_target),
            errorRadialsRequired = stringResource(R.string.stations_shot_error_radials_required),
            submitLabel = stringResource(R.string.stations_shot_save),
            cancelLabel = stringResource(R.string.project_cancel),
            onDismiss = { showTerrainFormDialog = false },
            onSubmit = { fromId, toId, lengthM, azimuthDeg, clinoDeg, note, lgM, ldM, htM, bsM, onResult ->
                vm.addShot(
                    fromId, toId, lengthM, azimuthDeg, clinoDeg, note, lgM, ldM, htM, bsM,
                    onResult
                )
            },
            onSubmitNewStation = { fromId, newStationCode, lengthM, azimuthDeg, clinoDeg, note, lgM, ldM, htM, bsM, onResult ->
                vm.addShotToNewStation(
                    fromId, newStationCode, lengthM, azimuthDeg, clinoDeg, note, lgM, ldM, htM, bsM,
                    onResult
                )
            }
        )
    }
}

/**
 * Collects a station's code, coordinates, note and two flags, and validates only when confirm is
 * pressed. The fields are seeded from the initial values once, because remember has no keys, so
 * changing those arguments while the dialog stays composed does not reset them.
 */
@Composable
fun StationFormDialog(
    title: String,
    initialCode: String,
    initialE: String,
    initialN: String,
    initialZ: String,
    initialNote: String,
    initialReference: Boolean,
    initialLocked: Boolean,
    confirmLabel: String,
    cancelLabel: String,
    errorCoords: String,
    onDismiss: () -> Unit,
    onConfirm: (
        code: String,
        e: Double,
        n: Double,
        z: Double,
        note: String?,
        isReference: Boolean,
        isLocked: Boolean
    ) -> Unit
) {
    var code by remember { mutableStateOf(initialCode) }
    var eText by remember { mutableStateOf(initialE) }
    var nText by remember { mutableStateOf(initialN) }
    var zText by remember { mutableStateOf(initialZ) }
    var noteText by remember { mutableStateOf(initialNote) }
    var isReference by remember { mutableStateOf(initialReference) }
    var isLocked by remember { mutableStateOf(initialLocked) }
    // Null hides the error line. A failed confirm sets it, editing the code or a coordinate clears
    // it, and editing the note or a checkbox leaves it shown.
    var errorText by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it; errorText = null },
                    label = { Text(stringResource(R.string.stations_field_code)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = eText,
                    onValueChange = { eText = it; errorText = null },
                    label = { Text(stringResource(R.string.stations_field_e)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = nText,
                    onValueChange = { nText = it; errorText = null },
                    label = { Text(stringResource(R.string.stations_field_n)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = zText,
                    onValueChange = { zText = it; errorText = null },
                    label = { Text(stringResource(R.string.stations_field_z)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = noteText,
                    onValueChange = { noteText = it },
                    label = { Text(stringResource(R.string.stations_field_note_optional)) },
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = isReference,
                        onCheckedChange = { isReference = it }
                    )
                    Text(
                        text = stringResource(R.string.stations_field_reference),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = isLocked,
                        onCheckedChange = { isLocked = it }
                    )
                    Text(
                        text = stringResource(R.string.stations_field_locked),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                errorText?.let { msg ->
                    Text(
                        text = msg,
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val eVal = parseSurveyDouble(eText)
                    val nVal = parseSurveyDouble(nText)
                    val zVal = parseSurveyDouble(zText)
                    if (eVal != null && nVal != null && zVal != null) {
                        // A blank code becomes "?", and a blank note becomes null. For example,
                        // code "  ", E "12,5", N "3", Z "-1" and note "   " confirm as "?", 12.5,
                        // 3.0, -1.0 and null.
                        onConfirm(
                            code.trim().ifBlank { "?" },
                            eVal,
                            nVal,
                            zVal,
                            noteText.trim().ifEmpty { null },
                            isReference,
                            isLocked
                        )
                    } else {
                        // The dialog stays open with one shared message, which does not say which
                        // coordinate failed to parse.
                        errorText = errorCoords
                    }
                }
            ) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(cancelLabel)
            }
        }
    )
}

/**
 * Trims the text and swaps each comma for a dot before parsing, so "  3,25 " gives 3.25. Text with
 * both marks, such as "1,000.5", becomes "1.000.5" and gives null, and so does any blank or
 * unparseable input.
 */
fun parseSurveyDouble(raw: String): Double? {
    val t = raw.trim().replace(',', '.')
    if (t.isEmpty()) return null
    return t.toDoubleOrNull()
}

/**
 * Trims the text and returns null for empty input, then defers to parseSurveyDouble, which trims
 * and checks for empty text again. The result is therefore the same as parseSurveyDouble's for
 * every input, and a caller cannot tell an empty field from an invalid one, because both give
 * null.
 */
fun parseSurveyOptional(raw: String): Double? {
    val t = raw.trim()
    if (t.isEmpty()) return null
    return parseSurveyDouble(t)
}
