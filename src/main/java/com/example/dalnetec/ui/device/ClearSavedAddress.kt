package com.example.dalnetec.ui.device

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.clearSavedFieldDeviceAddress

private suspend fun clearSavedAddress(
    context: Context,
    resources: Resources,
    deviceKind: State<SurveyFieldDeviceKind>,
    connectionEpoch: MutableIntState,
    trace: SnapshotStateList<String>,
    // Adds a line to the screen's trace log.
    append: (SnapshotStateList<String>, Context, String) -> Unit,
) {
    // Uses the kind current at call time.
    clearSavedFieldDeviceAddress(context, deviceKind.value)
    // The epoch changes only after the clear, so anything keyed on it observes the cleared
    // address.
    connectionEpoch.intValue++
    append(trace, context, resources.getString(R.string.device_link_saved_none))
}
