/*
 * Runs the session snapshot export through runBackupExport and sends every status message to
 * maintenanceStatusState.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState

internal suspend fun runSessionExport(
    context: Context,
    resources: Resources,
    maintenanceStatusState: MutableState<String?>,
) {
    // The trailing lambda supplies the actual export to runBackupExport. Its result string comes
    // from exportSessionBackup.
    runBackupExport(context, resources, { message -> maintenanceStatusState.value = message }) {
        exportSessionBackup(context, resources)
    }
}
