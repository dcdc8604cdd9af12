/*
 * A round Compose button that makes sure the Bluetooth permissions needed by the configured field
 * device kind are held, then waits for leg packets from MeasurementGateway and writes formatted
 * values into the Stations fields through the supplied callbacks. A tap, or a fully granted
 * permission result, calls runFetch, which launches a coroutine, keeps isFetching true while it
 * runs, and chooses fetchAveraged or fetchSingle. fetchSingle passes one packet to applyPacket,
 * which uses step and entry mode to pick the callback; fetchAveraged collects three packets and
 * averages them. Errors go to FieldDeviceSessionStatus instead of the fields, and callbacks run on
 * Dispatchers.Main.
 */
package com.example.dalnetec.disto

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.surveyAverageRepeatedShotsFlow
import com.example.dalnetec.data.surveyFieldDeviceKindFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Button that starts a Bluetooth measurement for the Stations screen.
 * Requests missing permissions, reads a shot (or several shots for averaging)
 * and fills the values into the fields.
 */
@Composable
fun DistoBluetoothFab(
    step: Int,
    entryMode: SurveyEntryMode,
    onApplyAzimuthLengthClino: (String, String, String) -> Unit,
    onApplyDistanceMeters: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Disables the click and swaps the icon for a spinner while a fetch runs; runFetch clears it
    // in a finally block, so it is reset even after a failure or cancellation.
    var isFetching by remember { mutableStateOf(false) }

    val singleShotLabel = stringResource(R.string.stations_disto_ble_cd)

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        // A dismissed request returns an empty map, which grants nothing.
        if (result.isNotEmpty() && result.values.all { granted -> granted }) {
            // Once every requested permission is granted, the fetch starts at once, so the user
            // does not have to tap again.
            runFetch(
                scope = coroutineScope,
                step = step,
                context = context,
                onApplyAzimuthLengthClino = onApplyAzimuthLengthClino,
                entryMode = entryMode,
                onApplyDistanceMeters = onApplyDistanceMeters,
                setFetching = { value -> isFetching = value },
            )
        } else {
            // A partial grant counts as a denial, because all() requires every entry to be true.
            FieldDeviceSessionStatus.report(FieldDeviceError.PERMISSION_DENIED)
        }
    }

    Surface(
        shape = CircleShape,
        color = if (isFetching) Color(0xFF0D47A1) else Color(0xFF1565C0),
        shadowElevation = 2.dp,
        modifier = modifier
            .size(52.dp)
            .clickable(enabled = !isFetching) {
                coroutineScope.launch {
                    // The device kind is read from stored settings on each tap, so a kind changed
                    // elsewhere takes effect on the next tap.
                    val kind = context.surveyFieldDeviceKindFlow().first()
                    val required = FieldDeviceSupport.requiredPermissions(kind)
                    // Only permissions not yet held are requested; when none are missing, no
                    // dialog is shown and the fetch starts directly.
                    val missing = required.filter { permission ->
                        context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missing.isNotEmpty()) {
                        permissionLauncher.launch(missing.toTypedArray())
                    } else {
                        // runFetch launches its own coroutine in the same scope, so this click
                        // coroutine finishes right away; both are cancelled when the button leaves
                        // composition.
                        runFetch(
                            scope = coroutineScope,
                            step = step,
                            context = context,
                            onApplyAzimuthLengthClino = onApplyAzimuthLengthClino,
                            entryMode = entryMode,
                            onApplyDistanceMeters = onApplyDistanceMeters,
                            setFetching = { value -> isFetching = value },
                        )
                    }
                }
            },
    ) {
        Box(
            modifier = Modifier.size(52.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (isFetching) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Color.White,
                    strokeWidth = 3.dp,
                )
            } else {
                Icon(
                    imageVector = Icons.Filled.Bluetooth,
                    contentDescription = singleShotLabel,
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Wraps the whole measurement in one coroutine and brackets it with setFetching(true) and
 * setFetching(false).
 */
private fun runFetch(
    scope: CoroutineScope,
    step: Int,
    context: Context,
    onApplyAzimuthLengthClino: (String, String, String) -> Unit,
    entryMode: SurveyEntryMode,
    onApplyDistanceMeters: (String) -> Unit,
    setFetching: (Boolean) -> Unit,
) {
    scope.launch {
        // Set before the settings read, so further taps are blocked while the preference is still
        // loading.
        setFetching(true)
        try {
            // Averaging of repeated shots applies only to the first step
            val shouldAverage = step == 0 && context.surveyAverageRepeatedShotsFlow().first()
            if (shouldAverage) {
                fetchAveraged(context, onApplyAzimuthLengthClino)
            } else {
                fetchSingle(context, step, onApplyAzimuthLengthClino, entryMode, onApplyDistanceMeters)
            }
        } finally {
            setFetching(false)
        }
    }
}

private suspend fun fetchSingle(
    context: Context,
    step: Int,
    onApplyAzimuthLengthClino: (String, String, String) -> Unit,
    entryMode: SurveyEntryMode,
    onApplyDistanceMeters: (String) -> Unit,
) {
    // Suspends until the device delivers the next leg packet or the gateway reports a failure; a
    // failure without an error is reported as TIMEOUT.
    val result = MeasurementGateway.awaitNextLegPacket(context)
    if (!result.isSuccess) {
        FieldDeviceSessionStatus.report(result.error ?: FieldDeviceError.TIMEOUT)
        return
    }
    // The field callbacks update UI state, so they run on the main dispatcher.
    withContext(Dispatchers.Main) {
        // The !! relies on a successful result always carrying a packet.
        applyPacket(step, onApplyAzimuthLengthClino, entryMode, onApplyDistanceMeters, result.packet!!)
    }
}

private suspend fun fetchAveraged(
    context: Context,
    onApplyAzimuthLengthClino: (String, String, String) -> Unit,
) {
    val sampleCount = 3
    val samples = ArrayList<DistoXLegPacket>(sampleCount)
    var failure: FieldDeviceError? = null
    // repeat cannot break, so after the first failure the remaining iterations return early
    // without waiting for more shots; for example, if the second shot fails, the third is never
    // requested and the first is dropped.
    repeat(sampleCount) {
        if (failure != null) return@repeat
        val result = MeasurementGateway.awaitNextLegPacket(context)
        if (result.isSuccess) {
            samples += result.packet!!
        } else {
            failure = result.error ?: FieldDeviceError.TIMEOUT
        }
    }
    if (failure != null) {
        FieldDeviceSessionStatus.report(failure!!)
        return
    }
    // When averaging yields null, the fields are left untouched and nothing is reported.
    val averaged = DistoLegAveraging.average(samples) ?: return
    withContext(Dispatchers.Main) {
        onApplyAzimuthLengthClino(
            formatDistoAngleForField(averaged.azimuthDeg),
            formatDistoLengthForField(averaged.lengthM),
            formatDistoAngleForField(averaged.clinoDeg),
        )
        // The averaged values are still applied; the toast only warns that the three shots spread
        // beyond tolerance, with both spreads formatted like angles.
        if (!averaged.withinTolerance) {
            Toast.makeText(
                context,
                context.getString(
                    R.string.stations_averaged_shots_spread_warning,
                    sampleCount,
                    formatDistoAngleForField(averaged.azimuthSpreadDeg),
                    formatDistoAngleForField(averaged.clinoSpreadDeg),
                ),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}

private fun applyPacket(
    step: Int,
    onApplyAzimuthLengthClino: (String, String, String) -> Unit,
    entryMode: SurveyEntryMode,
    onApplyDistanceMeters: (String) -> Unit,
    packet: DistoXLegPacket,
) {
    // Step 0 fills azimuth, length and clino; VISUAL_TOPO steps 1 to 4 fill only the distance; any
    // other combination, such as step 5 or step 3 in another mode, drops the packet silently.
    when {
        step == 0 -> {
            onApplyAzimuthLengthClino(
                formatDistoAngleForField(packet.azimuthDeg),
                formatDistoLengthForField(packet.lengthM),
                formatDistoAngleForField(packet.clinoDeg),
            )
        }
        entryMode == SurveyEntryMode.VISUAL_TOPO && step in 1 until 5 -> {
            onApplyDistanceMeters(formatDistoLengthForField(packet.lengthM))
        }
    }
}
