/*
 * Imports a database backup from the chosen URI through WorkBackup.importDatabase and turns the
 * result into one localized message. The message is stored in the status state and also shown as a
 * long toast. Each failure code maps to its own string resource.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dalnetec.R
import com.example.dalnetec.data.WorkBackup
import com.example.dalnetec.data.WorkBackupImportError
import com.example.dalnetec.data.WorkBackupImportResult

internal suspend fun importBackupFile(
    context: Context,
    uri: Uri,
    r: Resources,
    status: MutableState<String?>
) {
    // A stream that cannot be opened counts as an I/O failure
    val result = context.contentResolver.openInputStream(uri)?.use { stream ->
        WorkBackup.importDatabase(context, stream)
    } ?: WorkBackupImportResult.fail(WorkBackupImportError.IO_ERROR)
    if (result.success) {
        // The success text is built by dbImportSuccessMessage from the session reconciliation that
        // the import reports.
        val msg = dbImportSuccessMessage(r, result.sessionReconciliation)
        status.value = msg
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    } else {
        val errMsg = when (result.error) {
            WorkBackupImportError.NOT_SQLITE -> r.getString(R.string.backup_import_not_sqlite)
            // A missing file schema version is shown as 0 in the formatted message, so the string
            // always gets its argument.
            WorkBackupImportError.VERSION_TOO_NEW -> r.getString(
                R.string.backup_import_version_too_new,
                result.fileSchemaVersion ?: 0
            )
            WorkBackupImportError.SCHEMA_INCOMPLETE -> r.getString(R.string.backup_import_schema_incomplete)
            WorkBackupImportError.DATABASE_CORRUPT -> r.getString(R.string.backup_import_database_corrupt)
            WorkBackupImportError.IO_ERROR -> r.getString(R.string.backup_import_fail)
            // A failed result that carries no error code gets the same generic text as an I/O
            // failure.
            null -> r.getString(R.string.backup_import_fail)
        }
        status.value = errMsg
        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
    }
}
