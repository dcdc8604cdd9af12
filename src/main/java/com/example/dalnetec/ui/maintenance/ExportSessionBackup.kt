/*
 * Exports a JSON snapshot of the session. The snapshot is rendered into memory first and then
 * written in one go to a public export stream. The message built from that stream call's result is
 * returned.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import com.example.dalnetec.R
import com.example.dalnetec.data.WorkBackup
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames
import java.io.ByteArrayOutputStream

internal suspend fun exportSessionBackup(context: Context, resources: Resources): String {
    val name = ExportFileNames.exportFileName("dalnetec_session", "json")
    // Because the snapshot is buffered first, an exception from exportSessionSnapshot stops the
    // export before openExportStream runs.
    val pending = ByteArrayOutputStream()
    WorkBackup.exportSessionSnapshot(context, pending)
    return resources.getString(
        R.string.backup_export_session_ok_path,
        PublicExportStorage.openExportStream(
            context,
            name,
            "application/json",
            "_sauvegardes",
        ) { output -> output.write(pending.toByteArray()) },
    )
}
