package com.example.dalnetec.ui.device

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dalnetec.R
import com.example.dalnetec.data.surveyFieldDeviceKindFlow
import com.example.dalnetec.disto.FieldDeviceError
import com.example.dalnetec.disto.MeasurementGateway
import com.example.dalnetec.disto.fieldDeviceErrorMessage
import kotlinx.coroutines.flow.first

/**
 * Test connection: prepares a session of the current kind with the saved address and writes the
 * outcome to the trace. [refresh] runs last, so the status line re-reads readiness.
 */
internal suspend fun runConnectionTrace(
    resources: Resources,
    context: Context,
    savedAddress: String?,
    trace: SnapshotStateList<String>,
    refresh: () -> Unit,
    append: (SnapshotStateList<String>, Context, String) -> Unit = ::appendDeviceLinkTrace,
) {
    val kind = context.surveyFieldDeviceKindFlow().first()
    append(trace, context, resources.getString(R.string.device_link_trace_connecting))
    // A null address keeps the saved one (SPP falls back to a bonded Disto).
    val line = when (val error = MeasurementGateway.connectToDevice(context, kind, savedAddress)) {
        null -> resources.getString(R.string.device_link_prepare_ok)
        FieldDeviceError.NO_DEVICE_SELECTED -> resources.getString(R.string.device_link_connect_select_first)
        FieldDeviceError.DRIVER_UNAVAILABLE -> resources.getString(R.string.device_link_trace_pending_driver)
        else -> resources.getString(R.string.device_link_prepare_fail, context.fieldDeviceErrorMessage(error))
    }
    append(trace, context, line)
    refresh()
}
