/*
 * Produces the zip pack backup. WorkBackupPack writes the whole archive into memory, that memory
 * is copied to a public export stream, and the stream call's result is formatted into the returned
 * success string.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import com.example.dalnetec.R
import com.example.dalnetec.data.WorkBackupPack
import com.example.dalnetec.storage.PublicExportStorage
import com.example.dalnetec.util.ExportFileNames
import java.io.ByteArrayOutputStream

internal suspend fun exportPackBackup(context: Context, resources: Resources): String {
    val name = ExportFileNames.exportFileName("dalnetec_pack", "zip")
    // The whole zip stays in memory. toByteArray copies it once more before the single write, so
    // memory use is about twice the pack size.
    val pending = ByteArrayOutputStream()
    WorkBackupPack.exportPack(context, pending)
    return resources.getString(
        R.string.backup_export_pack_ok_path,
        PublicExportStorage.openExportStream(
            context,
            name,
            "application/zip",
            "_sauvegardes",
        ) { output -> output.write(pending.toByteArray()) },
    )
}
