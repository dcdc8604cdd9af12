/*
 * Runs the zip pack export through runBackupExport and shows its messages in the maintenance
 * status state.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState

internal suspend fun runPackExport(
    context: Context,
    resources: Resources,
    maintenanceStatusState: MutableState<String?>,
) {
    // The callback overwrites the status, so only the latest message reported by runBackupExport
    // stays visible.
    runBackupExport(context, resources, { message -> maintenanceStatusState.value = message }) {
        exportPackBackup(context, resources)
    }
}
