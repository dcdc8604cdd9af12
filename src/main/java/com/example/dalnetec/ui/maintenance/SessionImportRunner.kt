/*
 * Applies a session snapshot from the chosen URI through WorkBackup.importSessionSnapshot and
 * reports the outcome as a localized message in status and a long toast. Unlike the other runners,
 * every failure shows one generic text.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dalnetec.R
import com.example.dalnetec.data.WorkBackup
import com.example.dalnetec.data.WorkBackupSessionApplyError
import com.example.dalnetec.data.WorkBackupSessionApplyResult

internal suspend fun importSessionFile(
    context: Context,
    uri: Uri,
    r: Resources,
    status: MutableState<String?>
) {
    // A stream that cannot be opened counts as an I/O failure
    val result = context.contentResolver.openInputStream(uri)?.use { stream ->
        WorkBackup.importSessionSnapshot(context, stream)
    } ?: WorkBackupSessionApplyResult.fail(WorkBackupSessionApplyError.IO_ERROR)
    if (result.success) {
        var msg = r.getString(R.string.backup_import_session_ok)
        // Only a skip count above zero adds a second line. For example, 3 skipped entrance
        // references append a newline and the formatted count 3.
        if (result.skippedEntranceRefs > 0) {
            msg = msg + "\n" + r.getString(
                R.string.backup_import_session_skipped_refs,
                result.skippedEntranceRefs
            )
        }
        status.value = msg
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    } else {
        // The error code in the result is not read here, so all failure causes show the same text.
        val msg = r.getString(R.string.backup_import_session_fail)
        status.value = msg
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
