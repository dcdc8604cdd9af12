/*
 * Enters a radial series from one station. The view model, built for stationId, supplies the
 * stations, the saved shots and the pending radials. The form fields live in local remembered
 * state. Adding parses the three numbers and appends a pending draft. The table lists saved
 * radials first, then pending ones, and saving commits the pending series in one call. Parse
 * errors and commit validation errors share one error line. Two exits exist: onComplete (top back
 * button and successful save) and onBack (cancel, or the missing-station view).
 */
package com.example.dalnetec.ui.survey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.dalnetec.R
import com.example.dalnetec.data.survey.SurveyShotAddResult

/**
 * Radial series (centring test) from one station: radials are added to a pending series, listed
 * with the ones already saved, then written in one batch. [onComplete] returns to the caller (the
 * shot form reopens when it was the caller); [onBack] only leaves.
 */
@Composable
fun RadialSurveyScreen(
    stationId: String,
    onComplete: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // No key is passed, so viewModel returns the instance already held for this owner and class.
    // The factory, and the stationId it carries, take effect only when that instance is first
    // created.
    val vm: RadialSurveyViewModel = viewModel(factory = RadialSurveyViewModel.Factory(stationId))
    val context = LocalContext.current
    val stations by vm.stations.collectAsStateWithLifecycle()
    val shots by vm.shots.collectAsStateWithLifecycle()
    val pending by vm.pendingRadials.collectAsStateWithLifecycle()
    // Plain remember keeps the field text across recompositions but not across a configuration
    // change.
    var azText by remember { mutableStateOf("") }
    var lenText by remember { mutableStateOf("") }
    var pteText by remember { mutableStateOf("") }
    var noteText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // stringResource can only run during composition, so the message is read here for use inside
    // the onClick lambda below.
    val errorParse = stringResource(R.string.stations_shot_error_parse)
    // A null station means the collected list has no entry with this id, whether the list has not
    // loaded yet or the station is gone.
    val station = stations.firstOrNull { it.id == stationId }

    // Without a station the screen offers only a back button that calls onBack, and then returns
    // before the form is built.
    if (station == null) {
        Column(modifier = modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack, content = RadialSurveyScreenComposables.backButtonText)
            Text(stringResource(R.string.radial_survey_station_missing), color = MaterialTheme.colorScheme.error)
        }
        return
    }
    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // This top back button calls onComplete, unlike the Cancel button at the bottom, which
        // calls onBack.
        TextButton(onClick = onComplete, content = RadialSurveyScreenComposables.backButtonText)
        Text(stringResource(R.string.radial_survey_title), style = MaterialTheme.typography.titleLarge)
        Text(
            stringResource(R.string.radial_survey_intro),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(stringResource(R.string.radial_survey_dep_label, station.code), style = MaterialTheme.typography.titleSmall)
        // The decimal keyboard only suggests what to type. Every value is still checked by
        // parseSurveyDouble when it is added.
        val numberKeyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Editing any of the three numeric fields clears the error line. Editing the note does
            // not.
            OutlinedTextField(
                value = azText,
                onValueChange = { azText = it; error = null },
                label = RadialSurveyScreenComposables.azimuthColumnLabel,
                singleLine = true,
                keyboardOptions = numberKeyboard,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = lenText,
                onValueChange = { lenText = it; error = null },
                label = RadialSurveyScreenComposables.longColumnLabel,
                singleLine = true,
                keyboardOptions = numberKeyboard,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = pteText,
                onValueChange = { pteText = it; error = null },
                label = RadialSurveyScreenComposables.pteColumnLabel,
                singleLine = true,
                keyboardOptions = numberKeyboard,
                modifier = Modifier.weight(1f)
            )
        }
        OutlinedTextField(
            value = noteText,
            onValueChange = { noteText = it },
            label = RadialSurveyScreenComposables.fieldNoteOptionalLabel,
            modifier = Modifier.fillMaxWidth()
        )
        // All three numbers must parse, or nothing is appended and the typed text stays so it can
        // be corrected. The view model takes length before azimuth, which is not the order of the
        // fields on screen.
        OutlinedButton(
            onClick = {
                val az = parseSurveyDouble(azText)
                val len = parseSurveyDouble(lenText)
                val pte = parseSurveyDouble(pteText)
                if (az == null || len == null || pte == null) {
                    error = errorParse
                } else {
                    // The note is trimmed, and a blank note becomes null. For example, "  " is
                    // passed as null and " wall " as "wall".
                    vm.appendPendingDraft(station.code, len, az, pte, noteText.trim().ifEmpty { null })
                    // The fields are cleared only after a successful append.
                    azText = ""; lenText = ""; pteText = ""; noteText = ""
                }
            },
            content = RadialSurveyScreenComposables.addToSeriesButtonText
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(stringResource(R.string.radial_survey_table_title), style = MaterialTheme.typography.titleSmall)
        // Saved radials of this station first, then the series not yet written.
        val rows = shots.filter { it.fromStationId == stationId && it.toStationId == null }
            .map { RadialTableRow.Saved(it) } + pending.map { RadialTableRow.Pending(it) }
        // The table takes the remaining height via weight, so the buttons below stay visible.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Rows are addressed by position with no key. Saved rows come from shots leaving this
            // station with no toStationId, followed by the pending drafts.
            items(rows.size) { index ->
                when (val row = rows[index]) {
                    is RadialTableRow.Saved -> RadialRow(
                        label = row.shot.radialVirtualArrivalCode.orEmpty(),
                        lengthM = row.shot.lengthM,
                        azimuthDeg = row.shot.azimuthDeg,
                        clinoDeg = row.shot.clinoDeg,
                        saved = true,
                        onDelete = { vm.deleteCommittedShot(row.shot.id) }
                    )
                    is RadialTableRow.Pending -> RadialRow(
                        label = row.draft.virtualArrival,
                        lengthM = row.draft.lengthM,
                        azimuthDeg = row.draft.azimuthDeg,
                        clinoDeg = row.draft.clinoDeg,
                        saved = false,
                        onDelete = { vm.removePending(row.draft.localId) }
                    )
                }
            }
        }
        // Cancel calls onBack and writes nothing.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onBack, content = RadialSurveyScreenComposables.cancelButtonText)
            // An empty series completes at once. Otherwise the result callback decides: a Failure
            // shows its validation message and keeps the screen, and any other result calls
            // onComplete.
            Button(
                onClick = {
                    // The view model does not answer for an empty series, so nothing is to save.
                    if (pending.isEmpty()) {
                        onComplete()
                    } else {
                        vm.commitPendingSeries { result ->
                            if (result is SurveyShotAddResult.Failure) {
                                error = context.surveyShotValidationMessage(result.error)
                            } else {
                                onComplete()
                            }
                        }
                    }
                },
                content = RadialSurveyScreenComposables.saveSeriesButtonText
            )
        }
    }
}

/**
 * Length uses formatSurveyNumber's default precision, while azimuth and clino use one decimal. A
 * saved row with a null radialVirtualArrivalCode shows an empty label.
 */
@Composable
private fun RadialRow(
    label: String,
    lengthM: Double,
    azimuthDeg: Double,
    clinoDeg: Double,
    saved: Boolean,
    onDelete: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Pending rows are drawn in the primary colour and saved rows in onSurface, which is the
        // only visual difference between them.
        Text(
            "$label   ${formatSurveyNumber(lengthM)}   ${formatSurveyNumber(azimuthDeg, 1)}   ${formatSurveyNumber(clinoDeg, 1)}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = if (saved) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.primary
        )
        // On a saved row delete removes the committed shot through the view model. On a pending
        // row it only drops the draft by its localId.
        TextButton(onClick = onDelete, content = RadialSurveyScreenComposables.deleteRowButtonText)
    }
}
