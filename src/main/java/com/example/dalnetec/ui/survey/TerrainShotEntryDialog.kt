/*
 * Collects survey shots one at a time in a dialog and hands each one to the caller's save
 * callbacks. All form text lives in state remembered inside TerrainShotEntryDialog, and step
 * tracks which page of the form is shown. Next and Finish first run validateStep: on step 0 it
 * checks the station choice, and it passes the measurement texts to validateDistoStep. submit
 * parses the texts and calls onSubmit for an existing target or onSubmitNewStation for a new code.
 * The caller then answers through onResult, which either shows the failure or clears the form for
 * the next shot. StationPicker renders a station list as chips, cut down to the selected chip when
 * the choice is locked.
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.SurveyShot
import com.example.dalnetec.data.SurveyStation
import com.example.dalnetec.data.survey.SurveyShotAddResult
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.navigation.PocketTopoRoutes
import com.example.dalnetec.navigation.RadialSurveyCaller

/**
 * Shot form walked step by step (SurveyDistoSteps): step 0 holds the departure and target stations
 * and the leg, VISUAL_TOPO steps 1..4 the profile distances. Each save reports through onResult;
 * on success the form is cleared for the next shot and stays open until [onDismiss].
 * With [fixedFromStation] the departure is [initialFromStationId] and cannot be changed (station
 * detail); otherwise the departure station's media bar and radials button are shown.
 */
@Composable
fun TerrainShotEntryDialog(
    entryMode: SurveyEntryMode,
    stations: List<SurveyStation>,
    shots: List<SurveyShot>,
    initialFromStationId: String?,
    expeditionLabel: String?,
    errorParse: String,
    errorTarget: String,
    errorRadialsRequired: String,
    submitLabel: String,
    cancelLabel: String,
    onDismiss: () -> Unit,
    onSubmit: (
        fromStationId: String,
        toStationId: String?,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        note: String?,
        lgM: Double?,
        ldM: Double?,
        htM: Double?,
        bsM: Double?,
        onResult: (SurveyShotAddResult) -> Unit,
    ) -> Unit,
    onSubmitNewStation: (
        fromStationId: String,
        newCode: String,
        lengthM: Double,
        azimuthDeg: Double,
        clinoDeg: Double,
        note: String?,
        lgM: Double?,
        ldM: Double?,
        htM: Double?,
        bsM: Double?,
        onResult: (SurveyShotAddResult) -> Unit,
    ) -> Unit,
    title: @Composable () -> Unit = {
        Text(stringResource(R.string.stations_terrain_title), style = MaterialTheme.typography.titleLarge)
    },
    fixedFromStation: Boolean = false,
) {
    // Captured during composition because onResult may run later, outside composition, and still
    // needs a Context to turn a failure into a message.
    val context = LocalContext.current
    // Used only by the radials button, to open the radial survey screen.
    val navController = LocalNavController.current
    // The form page shown. It changes only through DistoNavRow's previous and next callbacks, and
    // goes back to 0 after a successful save.
    var step by remember { mutableIntStateOf(0) }
    // Seeded once from initialFromStationId. A plain remember with no keys keeps this value even
    // if the caller later passes a different initial id.
    var fromId by remember { mutableStateOf(initialFromStationId) }
    // Chooses between typing a new station code and picking an existing target. Both values are
    // kept while switching, but only the active one is validated and sent.
    var newStationMode by remember { mutableStateOf(false) }
    var toId by remember { mutableStateOf<String?>(null) }
    var newCode by remember { mutableStateOf("") }
    // All measurements are held as raw text so that partial input can be typed. They are parsed
    // only in validateDistoStep and submit.
    var azText by remember { mutableStateOf("") }
    var lenText by remember { mutableStateOf("") }
    var pteText by remember { mutableStateOf("") }
    var lgText by remember { mutableStateOf("") }
    var ldText by remember { mutableStateOf("") }
    var htText by remember { mutableStateOf("") }
    var bsText by remember { mutableStateOf("") }
    var noteText by remember { mutableStateOf("") }
    // The one message slot shown under the fields. Most edits clear it, so a stale error
    // disappears as soon as the user changes an input.
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed on every composition. It is null when no departure is chosen or when fromId no
    // longer matches any station in the list.
    val fromStation = stations.firstOrNull { it.id == fromId }

    // Returns errorTarget when no departure station resolves, or when the active target is
    // missing. For example, in new-station mode a code of "  " is blank, so the check fails even
    // though a departure is chosen.
    fun targetError(): String? =
        if (fromStation == null || (if (newStationMode) newCode.isBlank() else toId == null)) errorTarget else null

    // The elvis makes the target check win on step 0: validateDistoStep runs only when the
    // stations are valid. Later steps skip the target check.
    fun validateStep(): String? =
        (if (step == 0) targetError() else null)
            ?: validateDistoStep(entryMode, step, errorParse, azText, lenText, pteText, lgText, ldText, htText, bsText)

    // Reached only from onFinish after validateStep returned null. The early returns still drop
    // the save without a message if the departure or a required value fails to parse.
    fun submit() {
        val from = fromStation ?: return
        val len = parseSurveyDouble(lenText) ?: return
        val az = parseSurveyDouble(azText) ?: return
        val clino = parseSurveyDouble(pteText) ?: return
        // A note that is empty or only whitespace is sent as null, not as an empty string.
        val note = noteText.trim().ifEmpty { null }
        // Profile distances exist only in VISUAL_TOPO; other modes send none.
        val profile = entryMode == SurveyEntryMode.VISUAL_TOPO
        // The four profile distances go through parseSurveyOptional, unlike the three required
        // values above.
        val lg = if (profile) parseSurveyOptional(lgText) else null
        val ld = if (profile) parseSurveyOptional(ldText) else null
        val ht = if (profile) parseSurveyOptional(htText) else null
        val bs = if (profile) parseSurveyOptional(bsText) else null
        // Built here but called by the caller when the save finishes. It writes straight into the
        // dialog's remembered state.
        val onResult: (SurveyShotAddResult) -> Unit = { result ->
            val failure = result.errorOrNull()
            if (failure != null) {
                // On failure every field keeps its text, so the user can correct it and save
                // again.
                error = context.surveyShotValidationMessage(failure)
            } else {
                // Ready for the next shot from the same departure station.
                step = 0
                // fromId and newStationMode are left untouched, so the departure and the
                // existing/new choice carry over. Only the target and the measurements are
                // cleared.
                toId = null
                newCode = ""
                azText = ""; lenText = ""; pteText = ""
                lgText = ""; ldText = ""; htText = ""; bsText = ""
                noteText = ""
                error = null
            }
        }
        // The code is trimmed here, so " A12 " is sent as "A12". Because targetError rejected
        // blank codes, the trimmed code is not empty.
        if (newStationMode) {
            onSubmitNewStation(from.id, newCode.trim(), len, az, clino, note, lg, ld, ht, bs, onResult)
        } else {
            // toId can only be set by the step 0 picker and is only cleared after a save, so it
            // has already passed targetError. The callback still declares it as String?.
            onSubmit(from.id, toId, len, az, clino, note, lg, ld, ht, bs, onResult)
        }
    }

    // Dismissing the dialog by back press or an outside tap goes to the same onDismiss as the
    // cancel button.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = MaterialTheme.shapes.large, tonalElevation = 6.dp) {
            // The column scrolls because the pickers, the profile steps and an error message can
            // be taller than the screen.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                title()
                // With a fixed departure the subtitle is left out. Otherwise its wording depends
                // on whether the mode is POCKETOPO.
                if (!fixedFromStation) {
                    Text(
                        text = stringResource(
                            if (entryMode == SurveyEntryMode.POCKETOPO) R.string.stations_terrain_subtitle_pocketopo
                            else R.string.stations_terrain_subtitle
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Shown only when the caller passes a label. The same value also names the media
                // bar's project.
                expeditionLabel?.let {
                    Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                }
                DistoStepTitle(entryMode, step)
                if (step == 0) {
                    // When disabled, StationPicker shows only the selected chip, so a fixed
                    // departure appears as its code alone.
                    StationPicker(
                        label = stringResource(R.string.stations_legbook_col_dep),
                        stations = stations,
                        selectedId = fromId,
                        enabled = !fixedFromStation,
                        onSelect = { fromId = it; error = null }
                    )
                    // The two chips act as a radio pair: each click sets newStationMode to a fixed
                    // value rather than toggling it.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = !newStationMode,
                            onClick = { newStationMode = false; error = null },
                            label = { Text(stringResource(R.string.stations_shot_mode_existing)) }
                        )
                        FilterChip(
                            selected = newStationMode,
                            onClick = { newStationMode = true; error = null },
                            label = { Text(stringResource(R.string.stations_shot_mode_new)) }
                        )
                    }
                    if (newStationMode) {
                        OutlinedTextField(
                            value = newCode,
                            onValueChange = { newCode = it; error = null },
                            label = ComposableSingletonsStationDetailScreen.newStationCodeLabel,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    } else {
                        // The departure is filtered out of the targets, so a shot cannot be aimed
                        // back at its own station from this list.
                        StationPicker(
                            label = stringResource(R.string.stations_shot_towards),
                            stations = stations.filter { it.id != fromId },
                            selectedId = toId,
                            enabled = true,
                            onSelect = { toId = it; error = null }
                        )
                    }
                }
                // Receives every measurement and the current step. Each change handler also clears
                // the error.
                DistoMeasurementFields(
                    entryMode = entryMode,
                    step = step,
                    azText = azText,
                    onAzChange = { azText = it; error = null },
                    lenText = lenText,
                    onLenChange = { lenText = it; error = null },
                    pteText = pteText,
                    onPteChange = { pteText = it; error = null },
                    lgText = lgText,
                    onLgChange = { lgText = it; error = null },
                    ldText = ldText,
                    onLdChange = { ldText = it; error = null },
                    htText = htText,
                    onHtChange = { htText = it; error = null },
                    bsText = bsText,
                    onBsChange = { bsText = it; error = null },
                )
                // The note and the media bar appear only on the first page, alongside the station
                // choice.
                if (step == 0) {
                    OutlinedTextField(
                        value = noteText,
                        onValueChange = { noteText = it },
                        label = ComposableSingletonsStationDetailScreen.noteOptionalLabel,
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (!fixedFromStation) {
                        // With no departure chosen, depCode is passed as an empty string.
                        StationDepMultimediaBar(
                            projectName = expeditionLabel,
                            depCode = fromStation?.code.orEmpty(),
                            onRadials = {
                                val from = fromStation
                                if (from == null) {
                                    // The radial screen is opened only for a resolved departure
                                    // station; otherwise the error is shown here.
                                    error = errorRadialsRequired
                                } else {
                                    // The radial screen returns here through its saved-state result.
                                    onDismiss()
                                    // onDismiss runs before navigation. If the caller removes the
                                    // dialog on dismiss, its remembered form state is dropped with
                                    // it.
                                    navController.navigate(
                                        PocketTopoRoutes.radialSurveyRoute(from.id, RadialSurveyCaller.TERRAIN)
                                    )
                                }
                            }
                        )
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // onNext and onFinish share validateStep. Next moves on only when no error is
                // found, and Finish calls submit only in that case.
                DistoNavRow(
                    entryMode = entryMode,
                    step = step,
                    cancelLabel = cancelLabel,
                    confirmLabel = submitLabel,
                    onCancel = onDismiss,
                    onPrevious = { step--; error = null },
                    onNext = {
                        error = validateStep()
                        if (error == null) step++
                    },
                    onFinish = {
                        error = validateStep()
                        if (error == null) submit()
                    },
                )
            }
        }
    }
}

/** The stations as a row of chips; the chosen one is selected. A fixed choice shows only its code. */
@Composable
private fun StationPicker(
    label: String,
    stations: List<SurveyStation>,
    selectedId: String?,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelLarge)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // When disabled, the list is cut down to the selected station, so a null or unknown
            // selectedId leaves the row empty. Chips are keyed by id, and LazyRow requires those
            // keys to be unique.
            items(if (enabled) stations else stations.filter { it.id == selectedId }, key = { it.id }) { station ->
                FilterChip(
                    selected = station.id == selectedId,
                    onClick = { onSelect(station.id) },
                    enabled = enabled,
                    label = { Text(station.code) }
                )
            }
        }
    }
}
