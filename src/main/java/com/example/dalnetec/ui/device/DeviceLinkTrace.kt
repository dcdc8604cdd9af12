package com.example.dalnetec.ui.device

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.dalnetec.util.AppFileLog

/**
 * The newest line goes to the top, and the list is capped at 120 entries by dropping the oldest
 * from the end. Every line also goes to the file log, which this cap does not limit.
 */
internal fun appendDeviceLinkTrace(trace: SnapshotStateList<String>, context: Context, line: String) {
    trace.add(0, line)
    while (trace.size > 120) {
        trace.removeAt(trace.lastIndex)
    }
    AppFileLog.append(context, "DeviceLink", line)
}
