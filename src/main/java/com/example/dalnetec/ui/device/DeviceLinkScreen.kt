/*
 * Renders the device-link screen as one scrolling list where the user picks a field-device kind,
 * scans for and saves a device address, starts a connection trace and reads a running trace log.
 * The chosen kind and its saved address come from stored flows collected with lifecycle awareness.
 * Changing the kind clears scan results and bumps a refresh counter. Session readiness is read
 * from MeasurementGateway during composition, and saving, forgetting or connecting bumps that
 * counter so readiness is read again. Trace lines sit in one state list that the screen and the
 * helpers it calls all append to.
 */
package com.example.dalnetec.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyEntryMode
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.savedFieldDeviceAddressFlow
import com.example.dalnetec.data.setSavedFieldDeviceAddress
import com.example.dalnetec.data.surveyFieldDeviceKindFlow
import com.example.dalnetec.disto.DiscoveredFieldDevice
import com.example.dalnetec.disto.DistoBluetoothFab
import com.example.dalnetec.disto.FieldDeviceError
import com.example.dalnetec.disto.FieldDeviceErrorBanner
import com.example.dalnetec.disto.FieldDeviceErrorToastEffect
import com.example.dalnetec.disto.FieldDeviceSupport
import com.example.dalnetec.disto.MeasurementGateway
import com.example.dalnetec.disto.fieldDeviceErrorMessage
import com.example.dalnetec.disto.rememberFieldDevicePermissionRunner
import com.example.dalnetec.disto.supportsDistoCalibrationQuickCheck
import com.example.dalnetec.navigation.LocalNavController
import com.example.dalnetec.util.AppFileLog
import kotlinx.coroutines.launch

/**
 * Holds all screen state locally. The kind and saved address come from storage; scan state, trace
 * lines and the refresh counter live only in this composition. Helpers run in a coroutine scope
 * tied to the screen.
 */
@Composable
fun DeviceLinkScreen(modifier: Modifier = Modifier) {
    FieldDeviceErrorToastEffect()
    val nav = LocalNavController.current
    val context = LocalContext.current
    val res = LocalResources.current
    val scope = rememberCoroutineScope()
    // Every device action on this screen goes through this runner. It is given the current kind
    // and the block to run, so the scan, save and connect steps are all wrapped the same way.
    val requestFieldDevicePermissions = rememberFieldDevicePermissionRunner(scope)
    // Until the stored kind is first emitted, the screen composes as DISTO_X_BLE, so the first
    // frame can show that kind before the real one arrives.
    val kind by context.surveyFieldDeviceKindFlow().collectAsStateWithLifecycle(
        initialValue = SurveyFieldDeviceKind.DISTO_X_BLE,
    )
    // The flow is chosen by kind, so each kind has its own saved address. The null start value
    // shows the "no saved device" text and hides the forget button until storage answers.
    val savedAddr by context.savedFieldDeviceAddressFlow(kind).collectAsStateWithLifecycle(initialValue = null)
    // Computed once per composition. The arrows and radio buttons both index into this same list.
    val kindOrder = remember { SurveyFieldDeviceKind.displayOrder() }
    // Kept with remember, not rememberSaveable, so the trace survives recomposition but not
    // recreation of the screen.
    val traceLines = remember { mutableStateListOf<String>() }
    // The value is never shown. Each increment only forces the readiness check below to run again.
    var sessionRefresh by remember { mutableIntStateOf(0) }
    // Held as MutableState objects, not delegated, so startDeviceScan can be handed them and write
    // the scan flag and results directly.
    val scanning = remember { mutableStateOf(false) }
    val discovered = remember { mutableStateOf(emptyList<DiscoveredFieldDevice>()) }
    // Runs on first composition and again on every kind change. It drops devices found for the
    // previous kind so they can't be saved under the new one, and it clears the scan flag so the
    // scan button is enabled again.
    LaunchedEffect(kind) {
        discovered.value = emptyList()
        scanning.value = false
        sessionRefresh++
    }
    // indexOf gives -1 when the kind isn't in the list. Clamping to 0 makes the arrows step from
    // the first entry, so the right arrow then goes to index 1.
    val pagerIndex = kindOrder.indexOf(kind).coerceAtLeast(0)
    // Reading the counter re-evaluates readiness after connect/forget.
    val sessionReady = run {
        // The bare read makes this scope recompose when the counter changes. Its value is
        // discarded, and isSessionReady is then called again.
        sessionRefresh
        MeasurementGateway.isSessionReady(context, kind)
    }

    // Binds the shared trace list and context so the callbacks in this screen can add a line in
    // one call.
    fun appendTrace(line: String) {
        appendDeviceLinkTrace(traceLines, context, line)
    }

    // A null error adds nothing. Otherwise the error is turned into a readable message and traced.
    fun appendTraceError(e: FieldDeviceError?) {
        e?.let { appendTrace(context.fieldDeviceErrorMessage(it)) }
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        item {
            Text(
                text = stringResource(R.string.screen_device_link_title),
                modifier = Modifier.padding(vertical = 12.dp),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Kind selector: the left and right arrows cycle through kindOrder, with one radio button
        // per kind between them.
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Adding the size before the modulo keeps the index non-negative. With 5 kinds at
                // index 0, (0 - 1 + 5) % 5 = 4 wraps to the last kind.
                IconButton(
                    onClick = {
                        val next = (pagerIndex - 1 + kindOrder.size) % kindOrder.size
                        scope.launch { selectDeviceKindAt(context, kindOrder, next) }
                    },
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                        contentDescription = stringResource(R.string.device_link_swipe_hint),
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The radio's selected state follows the collected kind, not the tap. A choice
                    // shows as selected only once applyDeviceKind has stored it and the flow emits
                    // it.
                    kindOrder.forEach { entryKind ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            RadioButton(
                                selected = entryKind == kind,
                                onClick = {
                                    scope.launch { applyDeviceKind(context, entryKind) }
                                },
                            )
                            Text(
                                text = deviceKindLabel(entryKind),
                                modifier = Modifier.padding(start = 4.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
                // Wraps forward. With 5 kinds at index 4, (4 + 1) % 5 = 0 returns to the first.
                IconButton(
                    onClick = {
                        val next = (pagerIndex + 1) % kindOrder.size
                        scope.launch { selectDeviceKindAt(context, kindOrder, next) }
                    },
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        contentDescription = stringResource(R.string.device_link_swipe_hint),
                    )
                }
            }
        }
        item {
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        }
        // The target, scan and device-list section only appears when some device kind is chosen.
        if (kind != SurveyFieldDeviceKind.NONE) {
            item {
                Text(
                    text = stringResource(R.string.device_link_section_target),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Shows the name from the current scan results when one matches the saved address, and
            // otherwise the address itself. Before any scan, both slots show the address.
            item {
                Text(
                    text = savedAddr?.let { a ->
                        stringResource(
                            R.string.device_link_saved_device,
                            discovered.value.firstOrNull { it.address == a }?.displayName ?: a,
                            a,
                        )
                    } ?: stringResource(R.string.device_link_saved_none),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Disabled while the scan flag is set. startDeviceScan receives that flag and
                    // the results state, so it controls when the button comes back.
                    OutlinedButton(
                        onClick = {
                            requestFieldDevicePermissions(kind) {
                                startDeviceScan(context, res, scanning, kind, discovered, traceLines)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !scanning.value,
                    ) {
                        Text(
                            if (scanning.value) {
                                stringResource(R.string.device_link_scanning)
                            } else {
                                stringResource(R.string.device_link_scan)
                            },
                        )
                    }
                    // Shown only when this kind has a saved address. The refresh lambda lets
                    // forgetSavedDevice make readiness be checked again.
                    if (savedAddr != null) {
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    forgetSavedDevice(context, res, kind, refresh = { sessionRefresh += 1 }, traceLines)
                                }
                            },
                        ) {
                            Text(stringResource(R.string.device_link_forget_device))
                        }
                    }
                }
            }
            // Extra scan hint, shown only for kinds that use classic SPP.
            if (FieldDeviceSupport.usesClassicSpp(kind)) {
                item {
                    Text(
                        text = stringResource(R.string.device_link_scan_spp_hint),
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Rows are keyed by address. LazyColumn throws on duplicate keys, so the scan results
            // must never list the same address twice.
            items(discovered.value, key = { it.address }) { device ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = device.displayName,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            text = device.address,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Saves the address for the current kind, bumps the counter so readiness is
                    // checked again, and records the choice in the trace. Disabled for the device
                    // already saved, so a repeat save can't happen from here.
                    TextButton(
                        onClick = {
                            requestFieldDevicePermissions(kind) {
                                context.setSavedFieldDeviceAddress(kind, device.address)
                                sessionRefresh += 1
                                appendTrace(res.getString(R.string.device_link_trace_pair_saved, device.address))
                            }
                        },
                        enabled = device.address != savedAddr,
                    ) {
                        Text(stringResource(R.string.device_link_use_device))
                    }
                }
            }
            item {
                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            }
        }
        // Only kinds that support the quick calibration check get a button to the
        // "device_calib_check" route.
        if (kind.supportsDistoCalibrationQuickCheck()) {
            item {
                OutlinedButton(
                    onClick = { nav.navigate("device_calib_check") },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.device_link_open_calib_check))
                }
            }
        }
        item {
            // With kind NONE there is nothing to connect, so it only adds a trace line. Otherwise
            // the connection trace gets the saved address as read in this composition, along with
            // the counter bump to run once the trace finishes.
            Button(
                onClick = {
                    when (kind) {
                        SurveyFieldDeviceKind.NONE ->
                            appendTrace(res.getString(R.string.device_link_trace_non_connected))
                        else -> {
                            requestFieldDevicePermissions(kind) {
                                runConnectionTrace(
                                    res,
                                    context,
                                    savedAddr,
                                    traceLines,
                                    { sessionRefresh += 1 },
                                )
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.device_link_connect_bt))
            }
        }
        // The hint resource depends on the kind, so it changes along with the selector.
        item {
            Text(
                text = stringResource(FieldDeviceSupport.connectionHintRes(kind)),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item {
            FieldDeviceErrorBanner(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        }
        item {
            Spacer(modifier = Modifier.height(8.dp))
        }
        // NONE is tested first, so with no kind chosen the label reads "none" whatever the
        // readiness check returns.
        item {
            val sessionLabel = when {
                kind == SurveyFieldDeviceKind.NONE ->
                    stringResource(R.string.device_link_status_none)
                sessionReady -> stringResource(R.string.device_link_connected_ble)
                else -> stringResource(R.string.device_link_status_disconnected)
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                tonalElevation = 1.dp,
            ) {
                Text(
                    text = sessionLabel,
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Shows the private and public log paths. The share action runs in the screen's scope, off
        // the click handler.
        item {
            Text(
                text = stringResource(R.string.device_link_log_title),
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = stringResource(
                    R.string.device_link_log_path_private,
                    AppFileLog.privateLogPath(context),
                ),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = stringResource(R.string.device_link_log_path_public, AppFileLog.publicLogDisplayPath()),
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = { scope.launch { shareDeviceLinkLog(context, res) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            ) {
                Text(stringResource(R.string.device_link_log_publish))
            }
        }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.device_link_trace_title),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Empties the shared list. Any helper still appending afterwards starts a fresh
                // trace.
                OutlinedButton(onClick = { traceLines.clear() }) {
                    Text(stringResource(R.string.device_link_trace_clear))
                }
            }
        }
        item {
            Spacer(modifier = Modifier.height(8.dp))
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Used here only as a test trigger. A measurement is traced in the order length,
                // azimuth, clino, unlike the order the callback gives them, and distance-only
                // readings are ignored.
                DistoBluetoothFab(
                    step = 0,
                    entryMode = SurveyEntryMode.POCKETOPO,
                    onApplyAzimuthLengthClino = { az, len, pte ->
                        appendTrace(res.getString(R.string.device_link_trace_measurement, len, az, pte))
                    },
                    onApplyDistanceMeters = { },
                )
                Text(
                    text = stringResource(FieldDeviceSupport.measureHintRes(kind)),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item {
            Spacer(modifier = Modifier.height(8.dp))
        }
        // Keys are list positions, so they are always unique. After a clear, new lines reuse the
        // keys from 0 upward.
        items(traceLines.size, key = { it }) { i ->
            Text(
                text = traceLines[i],
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Maps each kind to its display string. The when is an expression with no else branch, so adding a
 * kind without a label here fails to compile.
 */
@Composable
private fun deviceKindLabel(kind: SurveyFieldDeviceKind): String = stringResource(
    when (kind) {
        SurveyFieldDeviceKind.NONE -> R.string.device_kind_none
        SurveyFieldDeviceKind.DISTO_X310_A3_SPP -> R.string.device_kind_disto_x310_spp
        SurveyFieldDeviceKind.DISTO_X_BLE -> R.string.device_kind_disto_x_ble
        SurveyFieldDeviceKind.DISTO_XBLE_UART -> R.string.device_kind_disto_xble_uart
        SurveyFieldDeviceKind.BRIC_4_5 -> R.string.device_kind_bric_45
        SurveyFieldDeviceKind.CAVWAY_X1_XBLE -> R.string.device_kind_cavway
        SurveyFieldDeviceKind.SAP_5 -> R.string.device_kind_sap5
        SurveyFieldDeviceKind.SAP_6 -> R.string.device_kind_sap6
    },
)
