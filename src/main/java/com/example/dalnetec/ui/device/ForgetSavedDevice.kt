package com.example.dalnetec.ui.device

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dalnetec.R
import com.example.dalnetec.data.SurveyFieldDeviceKind
import com.example.dalnetec.data.clearSavedFieldDeviceAddress

internal suspend fun forgetSavedDevice(
    context: Context,
    resources: Resources,
    deviceKind: SurveyFieldDeviceKind,
    refresh: () -> Unit,
    trace: SnapshotStateList<String>,
    // Adds a line to the screen's trace log.
    append: (SnapshotStateList<String>, Context, String) -> Unit = ::appendDeviceLinkTrace,
) {
    // Uses the kind current at call time.
    context.clearSavedFieldDeviceAddress(deviceKind)
    // The session refresh runs only after the clear, so anything keyed on it observes the cleared
    // address.
    refresh()
    append(trace, context, resources.getString(R.string.device_link_saved_none))
}
