/*
 * Connects the database export to the maintenance screen's status text through runBackupExport.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState

internal suspend fun runDatabaseExport(
    context: Context,
    resources: Resources,
    maintenanceStatusState: MutableState<String?>,
) {
    // Each message that runBackupExport reports replaces maintenanceStatusState's value, so
    // Compose readers of that state redraw with it.
    runBackupExport(context, resources, { message -> maintenanceStatusState.value = message }) {
        exportDatabaseBackup(context, resources)
    }
}
