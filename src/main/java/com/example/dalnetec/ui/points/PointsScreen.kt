/*
 * Shows the current project's survey points as cards and lets the user add, edit and delete them
 * and mark one as the entrance reference, all through PointsViewModel. The project id, the points
 * and the reference id come from the model's flows, and every change goes back as a model call, so
 * the list redraws from the flows rather than from local copies. Adding and editing share one form
 * dialog, which checks the latitude and longitude text before handing parsed numbers to its
 * caller. In the add form a GPS capture can fill the coordinate fields; while it runs, the dialog
 * cannot be confirmed or closed. formatCoordinate and parseCoordinate turn stored doubles into
 * form text and back.
 */
package com.example.dalnetec.ui.points

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.dalnetec.R
import com.example.dalnetec.data.TopoPoint
import com.example.dalnetec.location.GpsCaptureError
import com.example.dalnetec.location.GpsCaptureException
import com.example.dalnetec.location.GPS_TARGET_GOOD_SAMPLES
import com.example.dalnetec.location.captureStabilizedGps
import com.example.dalnetec.location.hasFineLocationPermission
import com.example.dalnetec.location.isGpsProviderEnabled
import kotlinx.coroutines.launch
import java.text.DecimalFormatSymbols
import java.util.Locale

@Composable
fun PointsScreen(modifier: Modifier = Modifier) {
    // viewModel() takes the model from the nearest ViewModelStoreOwner, so its flows and state
    // outlive recompositions of this screen.
    val model: PointsViewModel = viewModel()
    val currentProjectId by model.currentProjectId.collectAsStateWithLifecycle()
    val points by model.points.collectAsStateWithLifecycle()
    val entranceReferencePointId by model.entranceReferencePointId.collectAsStateWithLifecycle()
    // These two values are the only dialog state held here: the add dialog is shown while the flag
    // is true and the edit dialog while editingPoint is non-null. Field values live inside
    // PointFormDialog and start fresh each time a dialog enters composition.
    var showAddDialog by remember { mutableStateOf(false) }
    var editingPoint by remember { mutableStateOf<TopoPoint?>(null) }

    // With no project only a message is shown, and the early return also means neither dialog can
    // be composed in that state.
    if (currentProjectId == null) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.points_no_project_message),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        return
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (points.isEmpty()) {
            Text(
                text = stringResource(R.string.points_empty),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp)
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by point id lets each card keep its identity as the list changes;
                // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                // Checking a box stores that point's id, which replaces any earlier reference, and
                // unchecking stores null, so at most one card shows as the reference.
                items(points, key = { it.id }) { point ->
                    PointCard(
                        point = point,
                        isEntranceReference = point.id == entranceReferencePointId,
                        unnamedLabel = stringResource(R.string.points_unnamed),
                        entranceLabel = stringResource(R.string.points_entrance_reference),
                        entranceCheckboxCd = stringResource(R.string.points_entrance_checkbox_cd),
                        onEntranceReferenceChange = { checked ->
                            model.setEntranceReference(if (checked) point.id else null)
                        },
                        onEdit = { editingPoint = point },
                        onDelete = { model.deletePoint(point.id) }
                    )
                }
            }
        }

        // Declared after the list inside the Box, so it is drawn over the list at the bottom end
        // and is present in both the empty and the filled state.
        FloatingActionButton(
            onClick = { showAddDialog = true },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp)
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = stringResource(R.string.points_fab_cd)
            )
        }
    }

    // Only the add form gets the GPS button. Its confirm callback passes the parsed values to
    // addPoint and then closes the dialog by clearing the flag.
    if (showAddDialog) {
        PointFormDialog(
            title = stringResource(R.string.points_add_title),
            initialName = "",
            initialLat = "",
            initialLon = "",
            initialAlt = "",
            initialNote = "",
            showGpsButton = true,
            confirmLabel = stringResource(R.string.points_save),
            errorCoords = stringResource(R.string.points_error_coords),
            errorRange = stringResource(R.string.points_error_range),
            cancelLabel = stringResource(R.string.project_cancel),
            onDismiss = { showAddDialog = false },
            onConfirm = { name, lat, lon, alt, note ->
                model.addPoint(name, lat, lon, alt, note)
                showAddDialog = false
            }
        )
    }

    // The edit form is prefilled through formatCoordinate, so unchanged fields parse back to the
    // same values on save, and a missing altitude or note becomes an empty field.
    editingPoint?.let { point ->
        PointFormDialog(
            title = stringResource(R.string.points_edit_title),
            initialName = point.name,
            initialLat = formatCoordinate(point.latitude),
            initialLon = formatCoordinate(point.longitude),
            initialAlt = point.altitudeMeters?.let { formatCoordinate(it) }.orEmpty(),
            initialNote = point.note.orEmpty(),
            showGpsButton = false,
            confirmLabel = stringResource(R.string.points_save),
            errorCoords = stringResource(R.string.points_error_coords),
            errorRange = stringResource(R.string.points_error_range),
            cancelLabel = stringResource(R.string.project_cancel),
            onDismiss = { editingPoint = null },
            onConfirm = { name, lat, lon, alt, note ->
                model.updatePoint(
                    id = point.id,
                    name = name,
                    latitude = lat,
                    longitude = lon,
                    note = note,
                    altitude = alt
                )
                editingPoint = null
            }
        )
    }
}

/**
 * Whole values print without decimals and others with six, e.g. 45.0 -> "45" and 45.12345678 ->
 * "45.123457". The six-decimal form uses ASCII digits, with the default locale's decimal comma
 * where it has one and a dot otherwise, so parseCoordinate reads it back.
 */
private fun formatCoordinate(value: Double): String =
    if (value % 1.0 == 0.0) {
        // For example -3.0 becomes "-3"; the fraction is already zero, so toInt loses nothing for
        // coordinate-sized values.
        value.toInt().toString()
    } else {
        "%.6f".format(Locale.US, value).let { if (DecimalFormatSymbols.getInstance().decimalSeparator == ',') it.replace('.', ',') else it }
    }

/**
 * Stateless card: everything it shows comes from its parameters, and every action is passed up
 * through a callback, so the caller decides what checking, editing or deleting does. Label strings
 * are passed in rather than looked up here.
 */
@Composable
internal fun PointCard(
    point: TopoPoint,
    isEntranceReference: Boolean,
    unnamedLabel: String,
    entranceLabel: String,
    entranceCheckboxCd: String,
    onEntranceReferenceChange: (Boolean) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors()
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checked state comes only from isEntranceReference, so a tap changes nothing
                // on screen until the caller updates the reference id.
                Checkbox(
                    checked = isEntranceReference,
                    onCheckedChange = onEntranceReferenceChange,
                    modifier = Modifier
                        .padding(end = 4.dp)
                        .semantics { contentDescription = entranceCheckboxCd }
                )
                Column(modifier = Modifier.weight(1f)) {
                    // A blank or whitespace-only name shows the passed unnamed label instead.
                    Text(
                        text = point.name.ifBlank { unnamedLabel },
                        style = MaterialTheme.typography.titleMedium
                    )
                    if (isEntranceReference) {
                        Text(
                            text = entranceLabel,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    // This format uses the default locale, unlike formatCoordinate, so 45.5 and
                    // 13.25 show as "45.500000, 13.250000" in a dot locale, while a comma locale
                    // also puts commas inside the numbers.
                    Text(
                        text = "%.6f, %.6f".format(point.latitude, point.longitude),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The altitude line appears only when the point has an altitude.
                    point.altitudeMeters?.let { alt ->
                        Text(
                            text = stringResource(R.string.points_altitude_m, alt),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // A whitespace-only note is treated like no note and hides the line.
                    point.note?.takeIf { it.isNotBlank() }?.let { note ->
                        Text(
                            text = note,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                    }
                }
                IconButton(onClick = onEdit) {
                    Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.points_cd_edit))
                }
                IconButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.points_cd_delete))
                }
            }
        }
    }
}

/**
 * Shared form for adding and editing a point. It never closes itself: onConfirm and onDismiss must
 * remove it from composition. onConfirm gets the trimmed name, parsed latitude and longitude, an
 * optional altitude and an optional note.
 */
@Composable
private fun PointFormDialog(
    title: String,
    initialName: String,
    initialLat: String,
    initialLon: String,
    initialAlt: String,
    initialNote: String,
    showGpsButton: Boolean = false,
    confirmLabel: String,
    errorCoords: String,
    errorRange: String,
    cancelLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String, Double, Double, Double?, String?) -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    // The coroutine is not composable and cannot call stringResource, so warning text is resolved
    // through these resources (the activity's, in the app's language) after the capture.
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Resolved during composition so that the capture coroutine and the permission callback, which
    // are not composable, can use them.
    val msgDisabled = stringResource(R.string.points_gps_disabled)
    val msgPermission = stringResource(R.string.points_gps_permission)
    val msgNoFix = stringResource(R.string.points_gps_no_fix)
    // remember has no keys, so the initial values are read only when the dialog first enters
    // composition; later changes to them are ignored.
    var name by remember { mutableStateOf(initialName) }
    var lat by remember { mutableStateOf(initialLat) }
    var lon by remember { mutableStateOf(initialLon) }
    var alt by remember { mutableStateOf(initialAlt) }
    var note by remember { mutableStateOf(initialNote) }
    // error holds one message at a time for validation and GPS failures, while gpsWarning is
    // separate so capture warnings can show alongside it.
    var error by remember { mutableStateOf<String?>(null) }
    var gpsWarning by remember { mutableStateOf<String?>(null) }
    var gpsCapturing by remember { mutableStateOf(false) }
    // Kept apart from gpsCapturing: it is set when a capture starts, stays set after the capture
    // ends, and is cleared only when the dialog is confirmed, cancelled or dismissed.
    var gpsKeepScreenAwake by remember { mutableStateOf(false) }
    var gpsElapsedSec by remember { mutableIntStateOf(0) }
    var gpsSampleCount by remember { mutableIntStateOf(0) }

    // Keeps the screen on while a GPS capture holds the flag.
    DisposableEffect(gpsKeepScreenAwake) {
        // When the flag is false the effect does nothing. Once it is true, onDispose clears
        // keepScreenOn when the flag flips back or the dialog leaves composition.
        if (!gpsKeepScreenAwake) return@DisposableEffect onDispose { }
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    fun startGpsCapture() {
        // Guards against a second capture starting while one is running.
        if (gpsCapturing) return
        // Checked before the coroutine starts, so a disabled provider shows its message at once
        // and leaves all capture state untouched.
        if (!isGpsProviderEnabled(context)) {
            error = msgDisabled
            return
        }
        // The scope comes from rememberCoroutineScope and is cancelled when the dialog leaves
        // composition, which also stops a capture in progress.
        scope.launch {
            gpsKeepScreenAwake = true
            gpsCapturing = true
            gpsWarning = null
            error = null
            gpsElapsedSec = 0
            gpsSampleCount = 0
            // The progress callback turns elapsed milliseconds into whole seconds capped at 60, so
            // 61500 gives 61 and then 60. Its third argument is ignored.
            val result = captureStabilizedGps(context) { elapsed, count, _ ->
                gpsElapsedSec = (elapsed / 1000).toInt().coerceAtMost(60)
                gpsSampleCount = count
            }
            // Cleared before the result is handled, so the buttons come back on after both success
            // and failure.
            gpsCapturing = false
            // Uses formatCoordinate so the filled text passes parseCoordinate on confirm. A
            // capture without altitude empties the altitude field and overwrites anything typed
            // there.
            result.onSuccess { capture ->
                lat = formatCoordinate(capture.latitude)
                lon = formatCoordinate(capture.longitude)
                alt = capture.altitudeMeters?.let { formatCoordinate(it) }.orEmpty()
                val warnings = buildList {
                    if (capture.fewSamplesWarning) {
                        // Shows the number of samples reached against GPS_TARGET_GOOD_SAMPLES.
                        add(resources.getString(R.string.points_gps_warning_few, capture.sampleCount, GPS_TARGET_GOOD_SAMPLES))
                    }
                    // The reported count adds samples rejected for poor accuracy to those rejected
                    // as outliers.
                    if (capture.outliersRejectedWarning) {
                        add(
                            resources.getString(
                                R.string.points_gps_warning_rejected,
                                capture.rejectedPoorAccuracyCount + capture.rejectedOutlierCount
                            )
                        )
                    }
                    // Needs a non-null mean accuracy, because the message prints that number.
                    if (capture.poorAccuracyWarning && capture.meanAccuracyMeters != null) {
                        add(resources.getString(R.string.points_gps_warning_accuracy, capture.meanAccuracyMeters))
                    }
                    // Decided here rather than by a capture flag: only a spread above 4.0 m warns,
                    // so exactly 4.0 gives no warning.
                    capture.spreadMeters?.takeIf { it > 4.0 }?.let { spread ->
                        add(resources.getString(R.string.points_gps_warning_spread, spread))
                    }
                    if (capture.altitudeEllipsoidWarning) {
                        add(resources.getString(R.string.points_gps_warning_altitude))
                    }
                }
                // Puts one warning on each line; with no warnings the value is null and the
                // warning text is hidden.
                gpsWarning = warnings.joinToString("\n").ifEmpty { null }
            }.onFailure { failure ->
                error = when ((failure as? GpsCaptureException)?.error) {
                    // Only a GpsCaptureException carries a reason. Any other failure maps to null
                    // and shows the no-fix message.
                    GpsCaptureError.PermissionDenied -> msgPermission
                    GpsCaptureError.ProviderDisabled -> msgDisabled
                    GpsCaptureError.NoFix, null -> msgNoFix
                }
            }
        }
    }

    // Asks for both fine and coarse location, but only fine counts, so granting only approximate
    // location ends in the permission message.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val granted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        if (granted) startGpsCapture() else error = msgPermission
    }

    // Entry point for the GPS button: with fine permission already held the capture starts at
    // once, otherwise it starts from the permission callback after a grant.
    fun requestGps() {
        if (gpsCapturing) return
        if (hasFineLocationPermission(context)) {
            startGpsCapture()
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    // While capturing, back presses and outside taps are ignored and both buttons are disabled, so
    // the dialog cannot close in the middle of a capture.
    AlertDialog(
        onDismissRequest = {
            if (!gpsCapturing) {
                gpsKeepScreenAwake = false
                onDismiss()
            }
        },
        confirmButton = {
            TextButton(
                enabled = !gpsCapturing,
                onClick = {
                val parsedLat = parseCoordinate(lat)
                val parsedLon = parseCoordinate(lon)
                when {
                    // Unparseable text in either field gives the coordinate error first. Only then
                    // are the inclusive ranges checked, so latitude 90 passes and 90.5 gives the
                    // range error.
                    parsedLat == null || parsedLon == null -> error = errorCoords
                    parsedLat !in -90.0..90.0 ||
                        parsedLon !in -180.0..180.0 -> error = errorRange
                    else -> {
                        gpsKeepScreenAwake = false
                        // A blank altitude becomes null; non-blank text that fails to parse also
                        // becomes null, so the point is saved without altitude and no error is
                        // shown.
                        val parsedAlt = alt.trim().takeIf { it.isNotEmpty() }?.let { parseCoordinate(it) }
                        // A blank name is saved as "Point", and a blank note as null.
                        val trimmedName = name.trim().ifBlank { "Point" }
                        val trimmedNote = note.trim().takeIf { it.isNotEmpty() }
                        // Reached only with valid coordinates; the dialog stays open until the
                        // caller removes it.
                        onConfirm(trimmedName, parsedLat, parsedLon, parsedAlt, trimmedNote)
                    }
                }
            }) {
                Text(confirmLabel)
            }
        },
        dismissButton = {
            TextButton(
                enabled = !gpsCapturing,
                onClick = {
                    gpsKeepScreenAwake = false
                    onDismiss()
                }
            ) {
                Text(cancelLabel)
            }
        },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.points_cave_coords_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.points_field_name)) },
                    singleLine = true
                )
                // Editing latitude or longitude clears the error message; changes to the other
                // fields leave it in place.
                OutlinedTextField(
                    value = lat,
                    onValueChange = {
                        lat = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.points_field_lat)) },
                    singleLine = true
                )
                OutlinedTextField(
                    value = lon,
                    onValueChange = {
                        lon = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.points_field_lon)) },
                    singleLine = true
                )
                // The GPS row, its progress text and its warnings appear only in forms built with
                // showGpsButton.
                if (showGpsButton) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        FilledTonalButton(
                            onClick = { requestGps() },
                            enabled = !gpsCapturing,
                            modifier = Modifier.weight(1f)
                        ) {
                            Text(stringResource(R.string.points_gps_btn))
                        }
                        if (gpsCapturing) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(4.dp),
                                strokeWidth = 2.dp
                            )
                        }
                    }
                    // Shows elapsed seconds, samples collected and the sample target, updated by
                    // the capture's progress callback.
                    if (gpsCapturing) {
                        Text(
                            text = stringResource(
                                R.string.points_gps_capturing,
                                gpsElapsedSec,
                                gpsSampleCount,
                                GPS_TARGET_GOOD_SAMPLES
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    gpsWarning?.let { warning ->
                        Text(
                            text = warning,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.tertiary
                        )
                    }
                }
                OutlinedTextField(
                    value = alt,
                    onValueChange = { alt = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.points_field_alt_optional)) },
                    singleLine = true
                )
                // Unlike the other fields this one is not single-line, so a note can span several
                // lines; it is trimmed on confirm.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.points_field_note_optional)) }
                )
                // Errors show at the bottom of the form and stay until lat or lon is edited or a
                // new capture starts.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}

/**
 * A comma is read as a decimal point, so " 45,25 " gives 45.25, while "1,234.5" becomes "1.234.5"
 * and yields null. Blank text also yields null.
 */
private fun parseCoordinate(raw: String): Double? {
    val normalized = raw.trim().replace(',', '.')
    if (normalized.isEmpty()) return null
    return normalized.toDoubleOrNull()
}
