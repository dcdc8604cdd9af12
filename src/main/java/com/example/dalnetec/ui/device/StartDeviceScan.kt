/*
 * Runs field-device discovery for one kind and stores the results in Compose state, adding a trace
 * line only when nothing is found.
 */
package com.example.dalnetec.ui.device

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.disto.DiscoveredFieldDevice
import com.example.dalnetec.disto.MeasurementGateway

internal suspend fun startDeviceScan(
    context: Context,
    resources: Resources,
    scanning: MutableState<Boolean>,
    deviceKind: SurveyFieldDeviceKind,
    discovered: MutableState<List<DiscoveredFieldDevice>>,
    trace: SnapshotStateList<String>,
    // Adds a line to the screen's trace log.
    append: (SnapshotStateList<String>, Context, String) -> Unit = ::appendDeviceLinkTrace,
) {
    // Stays true for the whole suspended discovery call, so observers can show progress until
    // results arrive.
    scanning.value = true
    discovered.value = MeasurementGateway.discoverDevices(context, deviceKind)
    scanning.value = false
    // Checked after the results are stored: an empty list adds one trace line, a non-empty list
    // adds none.
    if (discovered.value.isEmpty()) {
        append(
            trace,
            context,
            resources.getString(R.string.device_link_scan_empty),
        )
    }
}
