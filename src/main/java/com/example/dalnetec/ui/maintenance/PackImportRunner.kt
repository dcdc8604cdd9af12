/*
 * Imports a backup pack from the chosen URI through WorkBackupPack.importPack and reports the
 * outcome the same way as the database runner: one localized message in status and in a long
 * toast.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dalnetec.R
import com.example.dalnetec.data.WorkBackupPack
import com.example.dalnetec.data.WorkBackupPackImportError
import com.example.dalnetec.data.WorkBackupPackImportResult

internal suspend fun importPackFile(
    context: Context,
    uri: Uri,
    r: Resources,
    status: MutableState<String?>
) {
    // A stream that cannot be opened counts as an I/O failure
    val result = context.contentResolver.openInputStream(uri)?.use { stream ->
        WorkBackupPack.importPack(context, stream)
    } ?: WorkBackupPackImportResult.fail(WorkBackupPackImportError.IO_ERROR)
    if (result.success) {
        // packImportSuccessMessage receives the whole pack result rather than a single field.
        val msg = packImportSuccessMessage(r, result)
        status.value = msg
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    } else {
        val msg = when (result.error) {
            WorkBackupPackImportError.MISSING_DATABASE -> r.getString(R.string.backup_import_pack_missing_db)
            // When the database inside the pack failed, the nested database result is turned into
            // text by dbImportErrorMessage, so the specific database cause is shown instead of a
            // pack-level message.
            WorkBackupPackImportError.DATABASE_IMPORT_FAILED -> dbImportErrorMessage(r, result.databaseResult)
            WorkBackupPackImportError.IO_ERROR -> r.getString(R.string.backup_import_pack_fail)
            // A failed result without an error code falls back to the same text as an I/O failure.
            null -> r.getString(R.string.backup_import_pack_fail)
        }
        status.value = msg
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
