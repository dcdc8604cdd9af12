/*
 * A composable screen walks the user through DistoCalibrationQuickCheck.SHOT_COUNT measurements
 * from the configured field device and shows the quick-check verdict. Three pieces of remembered
 * state drive it: the sample list, the last result and an awaiting flag. The capture button first
 * checks the Bluetooth permissions for the current device kind and asks only for the missing ones.
 * It then calls captureShot with getter and setter lambdas over that state. captureShot prepares
 * the link through MeasurementGateway, waits for one packet, appends it as a sample and runs the
 * analysis once the list is full. The result is drawn as a card whose title, body and colour come
 * from the result level.
 */
package com.example.dalnetec.ui.device

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.surveyFieldDeviceKindFlow
import com.example.dalnetec.disto.DistoCalibrationQuickCheck
import com.example.dalnetec.disto.FieldDeviceError
import com.example.dalnetec.disto.MeasurementGateway
import com.example.dalnetec.disto.fieldDeviceErrorMessage
import com.example.dalnetec.disto.formatDistoAngleForField
import com.example.dalnetec.disto.formatDistoLengthForField
import com.example.dalnetec.disto.supportsDistoCalibrationQuickCheck
import com.example.dalnetec.theme.PocketTopoScreenTitle
import com.example.dalnetec.ui.core.ScrollableScreenColumn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Guides the user through the 6 measurements step by step and shows the calibration quick-check
 * result. An unsupported device only shows a notice.
 */
@Composable
fun DistoCalibrationCheckScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Until the flow emits, the kind is DISTO_X_BLE, so on the first frames supported is computed
    // for that kind rather than the stored one.
    val fieldDeviceKind by context.surveyFieldDeviceKindFlow().collectAsStateWithLifecycle(
        SurveyFieldDeviceKind.DISTO_X_BLE,
    )
    val supported = fieldDeviceKind.supportsDistoCalibrationQuickCheck()

    // The position of each sample in this list equals its index, because captureShot always builds
    // the next sample with the current list size.
    var samples by remember { mutableStateOf(emptyList<DistoCalibrationQuickCheck.Sample>()) }
    var lastResult by remember { mutableStateOf<DistoCalibrationQuickCheck.Result?>(null) }
    // True while captureShot runs, from link preparation to the end of the wait.
    var awaiting by remember { mutableStateOf(false) }

    // The zero-based step of the next shot. For example, with two samples captured nextIndex is 2
    // and the title shows step 3.
    val nextIndex = samples.size
    // Disabling the button while awaiting keeps two captureShot calls from appending to the same
    // list at once. It also stays disabled for an unsupported device or a full list.
    val captureEnabled = supported && nextIndex < DistoCalibrationQuickCheck.SHOT_COUNT && !awaiting

    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
        // A dismissed request returns an empty map, which grants nothing.
        if (perms.isNotEmpty() && perms.values.all { it }) {
            // After the grant this runs the same capture as the direct path in the button. The
            // lambdas hand captureShot live access to the state, not a snapshot.
            scope.launch { captureShot(context, { awaiting = it }, { samples }, { samples = it }) { lastResult = it } }
        } else {
            // When any permission is denied, only a toast appears and no shot is taken.
            Toast.makeText(context, resources.getString(R.string.stations_disto_ble_perms), Toast.LENGTH_LONG).show()
        }
    }

    ScrollableScreenColumn(modifier = modifier) {
        PocketTopoScreenTitle(stringResource(R.string.calib_check_title))
        Surface(
            color = MaterialTheme.colorScheme.secondaryContainer,
            shape = MaterialTheme.shapes.medium,
        ) {
            Text(
                text = stringResource(R.string.calib_check_disclaimer),
                modifier = Modifier.padding(12.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Returning from the column lambda here hides the steps, the sample list and any result
        // for an unsupported device.
        if (!supported) {
            Text(
                stringResource(R.string.calib_check_unsupported_device),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            return@ScrollableScreenColumn
        }
        Text(stringResource(R.string.calib_check_intro), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(stringResource(R.string.calib_check_procedure), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // The step prompt and capture button appear only while the list is short of SHOT_COUNT.
        // With a full list, only Restart and Re-analyse remain.
        if (nextIndex < DistoCalibrationQuickCheck.SHOT_COUNT) {
            Text(
                text = stringResource(R.string.calib_check_step_title, nextIndex + 1, DistoCalibrationQuickCheck.SHOT_COUNT),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(text = calibStepHint(nextIndex), style = MaterialTheme.typography.bodyMedium)
            Button(
                onClick = {
                    scope.launch {
                        // The kind is read once at click time, so the permission list matches what
                        // the user saw when tapping.
                        // Only permissions not yet granted are requested. When none are missing,
                        // the shot is captured straight away without the system dialog.
                        val needed = blePermissionsFor(fieldDeviceKind).filter {
                            context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
                        }
                        if (needed.isNotEmpty()) {
                            // Only the missing permissions go to the system dialog. The capture
                            // then continues in the launcher callback above, not here.
                            permLauncher.launch(needed.toTypedArray())
                        } else {
                            captureShot(context, { awaiting = it }, { samples }, { samples = it }) { lastResult = it }
                        }
                    }
                },
                enabled = captureEnabled,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label switches to the waiting text for as long as captureShot holds
                // awaiting.
                Text(if (awaiting) stringResource(R.string.calib_check_waiting_shot) else stringResource(R.string.calib_check_capture_shot))
            }
        }

        // Each sample line shows its zero-based index plus one, so it matches the step numbers
        // shown above.
        if (samples.isNotEmpty()) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Text(stringResource(R.string.calib_check_samples_title), style = MaterialTheme.typography.titleSmall)
            samples.forEach { sample ->
                Text(
                    text = stringResource(
                        R.string.calib_check_sample_line,
                        sample.index + 1,
                        formatDistoLengthForField(sample.lengthM),
                        formatDistoAngleForField(sample.azimuthDeg),
                        formatDistoAngleForField(sample.clinoDeg),
                        formatDistoAngleForField(sample.rollDeg),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 2.dp),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Restart clears the samples and the result but not awaiting. A capture already
                // waiting keeps running and adds its shot to the emptied list.
                OutlinedButton(
                    onClick = { samples = emptyList(); lastResult = null },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.calib_check_restart))
                }
                // Re-analyse is offered only at the full count, so analyze is only ever called
                // here with a complete list of SHOT_COUNT samples.
                if (samples.size == DistoCalibrationQuickCheck.SHOT_COUNT) {
                    OutlinedButton(
                        onClick = { lastResult = DistoCalibrationQuickCheck.analyze(samples) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(stringResource(R.string.calib_check_reanalyze))
                    }
                }
            }
        }

        // Nothing is drawn until captureShot or Re-analyse sets a result. Restart sets it back to
        // null.
        lastResult?.let { result ->
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = calibLevelContainerColor(result.level)),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(calibLevelTitle(result.level), style = MaterialTheme.typography.titleMedium)
                    Text(calibLevelBody(result.level), style = MaterialTheme.typography.bodyMedium)
                    Text(
                        stringResource(
                            R.string.calib_check_result_max_angular,
                            formatDistoAngleForField(result.overallMaxAngularDeg),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        stringResource(
                            R.string.calib_check_result_detail,
                            formatDistoAngleForField(result.maxAzimuthDeviationDeg),
                            formatDistoAngleForField(result.maxClinoDeviationDeg),
                            formatDistoAngleForField(result.maxRollStepDeviationDeg),
                            formatDistoLengthForField(result.maxLengthDeviationM),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The distance warning is extra text. It appears only when the analysis marks
                    // distanceOk as false, whatever the level.
                    if (!result.distanceOk) {
                        Text(
                            stringResource(R.string.calib_check_result_distance_warn),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                    }
                    Text(
                        stringResource(R.string.calib_check_result_footer),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Indexes 0 to 4 map to steps 1 to 5. Every other index, 5 included, falls through to step 6. The
 * screen calls this only while nextIndex is below SHOT_COUNT.
 */
@Composable
private fun calibStepHint(index: Int): String = when (index) {
    0 -> stringResource(R.string.calib_check_step_1)
    1 -> stringResource(R.string.calib_check_step_2)
    2 -> stringResource(R.string.calib_check_step_3)
    3 -> stringResource(R.string.calib_check_step_4)
    4 -> stringResource(R.string.calib_check_step_5)
    else -> stringResource(R.string.calib_check_step_6)
}

/**
 * These level mappings are when expressions over the enum, so they must be exhaustive. A new
 * CalibCheckLevel won't compile until each mapping gets a branch.
 */
@Composable
private fun calibLevelTitle(level: DistoCalibrationQuickCheck.CalibCheckLevel): String = when (level) {
    DistoCalibrationQuickCheck.CalibCheckLevel.GOOD -> stringResource(R.string.calib_check_level_good_title)
    DistoCalibrationQuickCheck.CalibCheckLevel.YELLOW -> stringResource(R.string.calib_check_level_yellow_title)
    DistoCalibrationQuickCheck.CalibCheckLevel.ORANGE -> stringResource(R.string.calib_check_level_orange_title)
    DistoCalibrationQuickCheck.CalibCheckLevel.ALERT -> stringResource(R.string.calib_check_level_alert_title)
}

@Composable
private fun calibLevelBody(level: DistoCalibrationQuickCheck.CalibCheckLevel): String = when (level) {
    DistoCalibrationQuickCheck.CalibCheckLevel.GOOD -> stringResource(R.string.calib_check_level_good_body)
    DistoCalibrationQuickCheck.CalibCheckLevel.YELLOW -> stringResource(R.string.calib_check_level_yellow_body)
    DistoCalibrationQuickCheck.CalibCheckLevel.ORANGE -> stringResource(R.string.calib_check_level_orange_body)
    DistoCalibrationQuickCheck.CalibCheckLevel.ALERT -> stringResource(R.string.calib_check_level_alert_body)
}

/**
 * The card colour follows the level, from primaryContainer for GOOD up to errorContainer for
 * ALERT.
 */
@Composable
private fun calibLevelContainerColor(level: DistoCalibrationQuickCheck.CalibCheckLevel): Color = when (level) {
    DistoCalibrationQuickCheck.CalibCheckLevel.GOOD -> MaterialTheme.colorScheme.primaryContainer
    DistoCalibrationQuickCheck.CalibCheckLevel.YELLOW -> MaterialTheme.colorScheme.tertiaryContainer
    DistoCalibrationQuickCheck.CalibCheckLevel.ORANGE -> MaterialTheme.colorScheme.secondaryContainer
    DistoCalibrationQuickCheck.CalibCheckLevel.ALERT -> MaterialTheme.colorScheme.errorContainer
}

/**
 * The SPP kind needs only a connect permission: BLUETOOTH_CONNECT from Android 12 (API 31, S), or
 * the legacy BLUETOOTH below that. Every other kind also needs BLUETOOTH_SCAN on API 31+, and
 * below API 31 it needs ACCESS_FINE_LOCATION, which the platform then requires for BLE scanning.
 * For example, a BLE kind on API 30 gets only ACCESS_FINE_LOCATION.
 */
private fun blePermissionsFor(kind: SurveyFieldDeviceKind): List<String> = when (kind) {
    SurveyFieldDeviceKind.DISTO_X310_A3_SPP ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_CONNECT)
        else listOf(Manifest.permission.BLUETOOTH)
    else ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        else listOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Returns false when the system has no BluetoothManager or no adapter. It returns true only when
 * an adapter exists and is switched on.
 */
private fun bluetoothReady(context: Context): Boolean {
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    return adapter != null && adapter.isEnabled
}

/** Prepares the link if needed, waits for the next shot and adds it; analyses at six samples. */
internal suspend fun captureShot(
    context: Context,
    setAwaiting: (Boolean) -> Unit,
    getSamples: () -> List<DistoCalibrationQuickCheck.Sample>,
    setSamples: (List<DistoCalibrationQuickCheck.Sample>) -> Unit,
    setResult: (DistoCalibrationQuickCheck.Result?) -> Unit,
    ) {
    // awaiting disables the capture button from the start, while the connection is prepared and
    // for the whole wait. The finally block clears it even when the preparation fails, the wait
    // throws or the scope is cancelled.
    setAwaiting(true)
    try {
        // The kind is read fresh from the flow's first emission rather than from the screen's
        // collected state. This call suspends until the flow emits.
        val kind = context.surveyFieldDeviceKindFlow().first()
        // The connection is prepared only when no session is ready. A non-null error from
        // prepareConnection stops the capture.
        if (!MeasurementGateway.isSessionReady(context, kind)) {
            MeasurementGateway.prepareConnection(context)?.let { fieldError ->
                withContext(Dispatchers.Main) { toastError(context, fieldError) }
                // This return happens inside the try, so the finally block still clears awaiting.
                return
            }
        }
        // Suspends until the gateway delivers the next packet or gives up. The result carries
        // either the packet or an error.
        val packetResult = MeasurementGateway.awaitNextLegPacket(context)
        val packet = packetResult.packet
        if (packet == null) {
            withContext(Dispatchers.Main) {
                // If the error is also null, toastError shows nothing, and the capture ends
                // silently with the list unchanged.
                toastError(context, packetResult.error)
            }
        } else {
            // getSamples reads the state when the packet arrives, and the sample index is its size,
            // so a reset during the wait makes this shot step 1 of the new run.
            val current = getSamples()
            // For example, with three samples already stored, the new sample gets index 3 and
            // merged holds four.
            val merged = current + DistoCalibrationQuickCheck.Sample.fromPacket(current.size, packet)
            setSamples(merged)
            // Analysis runs only when this shot makes the list exactly full. Earlier shots leave
            // the previous result untouched.
            if (merged.size == DistoCalibrationQuickCheck.SHOT_COUNT) {
                setResult(DistoCalibrationQuickCheck.analyze(merged))
            }
        }
    } finally {
        setAwaiting(false)
    }
}

/**
 * A null error is ignored. Otherwise the toast shows the message the context maps from the error.
 */
private fun toastError(context: Context, error: FieldDeviceError?) {
    if (error == null) return
    Toast.makeText(
        context,
        context.fieldDeviceErrorMessage(error),
        Toast.LENGTH_LONG,
    ).show()
}
