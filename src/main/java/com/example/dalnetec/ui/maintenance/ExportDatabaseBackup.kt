/*
 * Builds a database backup file. The data is first serialized into an in-memory buffer and then
 * copied in one write to a public export stream. The value returned by that stream call fills the
 * success message that this function returns.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import com.example.dalnetec.R
import com.example.dalnetec.data.WorkBackup
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames
import java.io.ByteArrayOutputStream

internal suspend fun exportDatabaseBackup(context: Context, resources: Resources): String {
    val name = ExportFileNames.exportFileName("dalnetec_travail", "db")
    // The buffer is filled before openExportStream runs, so if exportDatabase throws, no export
    // file is ever opened.
    val pending = ByteArrayOutputStream()
    WorkBackup.exportDatabase(context, pending)
    return resources.getString(
        R.string.backup_export_ok_path,
        PublicExportStorage.openExportStream(
            context,
            name,
            "application/octet-stream",
            "_sauvegardes",
        ) { output -> output.write(pending.toByteArray()) },
    )
}
