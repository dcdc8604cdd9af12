/*
 * Compose screen for exporting and importing work backups in three forms: a database file, a pack
 * and a session JSON file. Exports start at once from their buttons. Each import button only
 * records its kind and opens a confirmation dialog, and confirming that dialog launches the
 * document picker for that kind. When the picker returns a file, a coroutine runs the matching
 * import helper. The helpers and the catch blocks here all write into one saveable status string,
 * which appears under the buttons, while errors also appear in a toast. The functions at the end
 * of the file turn import results into the text shown to the user.
 */
package com.example.dalnetec.ui.maintenance

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.dalnetec.R
import com.example.dalnetec.data.AppContainer
import com.example.dalnetec.data.WorkBackupImportError
import com.example.dalnetec.data.WorkBackupImportResult
import com.example.dalnetec.data.WorkBackupPackImportResult
import com.example.dalnetec.data.WorkBackupSessionReconciliation
import com.example.dalnetec.theme.PocketTopoActionButtonColors
import com.example.dalnetec.theme.PocketTopoScreenTitle
import com.example.dalnetec.ui.core.ScrollableScreenColumn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun MaintenanceScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // The MutableState object itself is kept, not only the delegate, so it can be handed to the
    // import and export helpers, which write the status into it; rememberSaveable keeps the last
    // message across configuration changes.
    val statusState = rememberSaveable { mutableStateOf<String?>(null) }
    var statusMessage by statusState
    // Saved as well, so an open confirmation dialog is still showing after a rotation, together
    // with its import kind.
    var showImportConfirm by rememberSaveable { mutableStateOf(false) }
    // "db", "pack" or "session"; selects which file picker the confirm dialog opens
    var pendingImportKind by rememberSaveable { mutableStateOf<String?>(null) }

    // OpenDocument gives null when the user backs out of the picker, and then nothing runs. The
    // coroutine belongs to the composition scope, so leaving the screen cancels an import still in
    // progress.
    val dbImportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                try {
                    importBackupFile(context, uri, resources, statusState)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown instead of falling into the generic Exception
                    // branch below; otherwise leaving the screen would show up as a backup error.
                    throw e
                } catch (e: Exception) {
                    // A null exception message becomes an empty format argument, so the error
                    // string is still built without the literal text null.
                    val msg = resources.getString(R.string.backup_error, e.message.orEmpty())
                    statusMessage = msg
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }

    // Same flow as the database launcher, but the import goes through the pack helper.
    val packImportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                try {
                    importPackFile(context, uri, resources, statusState)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    val msg = resources.getString(R.string.backup_error, e.message.orEmpty())
                    statusMessage = msg
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }

    // Same flow again, for a single session JSON file.
    val sessionJsonImportLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
            if (uri == null) return@rememberLauncherForActivityResult
            scope.launch {
                try {
                    importSessionFile(context, uri, resources, statusState)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    val msg = resources.getString(R.string.backup_error, e.message.orEmpty())
                    statusMessage = msg
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }

    ScrollableScreenColumn(modifier = modifier) {
        PocketTopoScreenTitle(stringResource(R.string.screen_maintenance_title))
        Text(
            text = stringResource(R.string.screen_maintenance_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.maintenance_intro),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.maintenance_restored_title),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.maintenance_restored_body),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.maintenance_not_restored_title),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.maintenance_not_restored_body),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.maintenance_session_pack_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.maintenance_info_box),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.maintenance_import_warning),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )

        // Export buttons have no confirmation step; each click starts its own coroutine, so
        // repeated clicks run repeated exports.
        Button(
            onClick = {
                scope.launch {
                    runDatabaseExport(context, resources, statusState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.export(),
        ) {
            Text(stringResource(R.string.backup_export_db))
        }

        Button(
            onClick = {
                scope.launch {
                    runPackExport(context, resources, statusState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.export(),
        ) {
            Text(stringResource(R.string.backup_export_pack))
        }

        Button(
            onClick = {
                scope.launch {
                    runSessionExport(context, resources, statusState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.export(),
        ) {
            Text(stringResource(R.string.backup_export_session))
        }

        // Import buttons never open a picker themselves: they set the kind that the dialog below
        // reads for its texts and for which launcher it starts.
        Button(
            onClick = {
                pendingImportKind = "db"
                showImportConfirm = true
            },
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.import(),
        ) {
            Text(stringResource(R.string.backup_import_db))
        }

        Button(
            onClick = {
                pendingImportKind = "pack"
                showImportConfirm = true
            },
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.import(),
        ) {
            Text(stringResource(R.string.backup_import_pack))
        }

        Button(
            onClick = {
                pendingImportKind = "session"
                showImportConfirm = true
            },
            modifier = Modifier.fillMaxWidth(),
            colors = PocketTopoActionButtonColors.import(),
        ) {
            Text(stringResource(R.string.backup_import_session))
        }

        // The status line appears only after some export or import has reported, and it stays
        // until the next report replaces it.
        statusMessage?.let { msg ->
            Text(
                text = msg,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }

    if (showImportConfirm) {
        // A null kind and "db" both fall to the else branch, so the dialog defaults to the
        // database import texts. Only the session variant labels its confirm button as choosing a
        // file.
        val (titleRes, bodyRes, confirmRes) =
            when (pendingImportKind) {
                "pack" -> Triple(
                    R.string.maintenance_import_pack_confirm_title,
                    R.string.maintenance_import_pack_confirm_message,
                    R.string.maintenance_import_confirm_action,
                )
                "session" -> Triple(
                    R.string.maintenance_import_session_confirm_title,
                    R.string.maintenance_import_session_confirm_message,
                    R.string.import_confirm_choose_file,
                )
                else -> Triple(
                    R.string.maintenance_import_confirm_title,
                    R.string.maintenance_import_confirm_message,
                    R.string.maintenance_import_confirm_action,
                )
            }
        // Dismissing clears the kind as well as the flag, so a later dialog cannot pick up a stale
        // kind.
        AlertDialog(
            onDismissRequest = {
                showImportConfirm = false
                pendingImportKind = null
            },
            title = { Text(stringResource(titleRes)) },
            text = { Text(stringResource(bodyRes)) },
            confirmButton = {
                Button(
                    onClick = {
                        showImportConfirm = false
                        when (pendingImportKind) {
                            "pack" ->
                                packImportLauncher.launch(
                                    arrayOf(
                                        "application/zip",
                                        "application/octet-stream",
                                        "*/*",
                                    ),
                                )
                            "session" ->
                                sessionJsonImportLauncher.launch(
                                    arrayOf("application/json", "text/plain", "*/*"),
                                )
                            else ->
                                dbImportLauncher.launch(
                                    arrayOf(
                                        "application/octet-stream",
                                        "*/*",
                                    ),
                                )
                        }
                        pendingImportKind = null
                    },
                    colors = PocketTopoActionButtonColors.import(),
                ) {
                    Text(stringResource(confirmRes))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showImportConfirm = false
                    pendingImportKind = null
                }) {
                    Text(stringResource(R.string.project_cancel))
                }
            },
        )
    }
}

/**
 * Runs an export step that returns its own success text and reports it in the same way as a
 * failure: into the status callback and as a long toast. Any exception other than cancellation
 * becomes the backup_error string with the exception message; for example, a thrown
 * IOException("disk full") shows backup_error formatted with "disk full".
 */
internal suspend fun runBackupExport(
    context: Context,
    resources: Resources,
    onStatus: (String) -> Unit,
    export: suspend () -> String,
) {
    try {
        val msg = export()
        onStatus(msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    } catch (e: CancellationException) {
        // A cancelled scope (the screen left) is no backup error: the cancellation goes on.
        throw e
    } catch (e: Exception) {
        val msg = resources.getString(R.string.backup_error, e.message.orEmpty())
        onStatus(msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}

/**
 * Chooses the message for a pack import. The skipped-references case is tested first, so with
 * skippedEntranceRefs = 2 the user sees the database message, a newline and the skipped-refs text
 * even when success is true. With 0 skipped and success true the result is the plain pack-ok text.
 * A null session result or an unsuccessful one gives only the database message.
 */
internal fun packImportSuccessMessage(
    resources: Resources,
    result: WorkBackupPackImportResult,
): String {
    // A pack without a database result passes null here, which yields the plain import-ok text.
    val dbOk = dbImportSuccessMessage(resources, result.databaseResult?.sessionReconciliation)
    val sessionResult = result.sessionResult
    return when {
        sessionResult != null && sessionResult.skippedEntranceRefs > 0 ->
            dbOk + "\n" +
                resources.getString(
                    R.string.backup_import_session_skipped_refs,
                    sessionResult.skippedEntranceRefs,
                )
        sessionResult != null && sessionResult.success ->
            resources.getString(R.string.backup_import_pack_ok)
        else -> dbOk
    }
}

/**
 * Names the project only when projectIdWasReconciled is exactly true, so a null reconciliation or
 * a null flag counts as not reconciled. The name comes from the current value of the repository's
 * project list at the moment of the call. If activeProjectId is null or no project has that id,
 * the plain ok text is used.
 */
internal fun dbImportSuccessMessage(
    resources: Resources,
    reconciliation: WorkBackupSessionReconciliation?,
): String =
    if (reconciliation?.projectIdWasReconciled == true) {
        val projectName =
            reconciliation.activeProjectId?.let { pid ->
                AppContainer.projectRepository.projects.value.firstOrNull { it.id == pid }?.name
            }
        if (projectName != null) {
            resources.getString(R.string.backup_import_ok_reconciled, projectName)
        } else {
            resources.getString(R.string.backup_import_ok)
        }
    } else {
        resources.getString(R.string.backup_import_ok)
    }

/**
 * Maps an import error to its string. A null result and a null error both reach the IO_ERROR
 * branch and show the generic failure text.
 */
internal fun dbImportErrorMessage(
    resources: Resources,
    result: WorkBackupImportResult?,
): String =
    when (result?.error) {
        WorkBackupImportError.NOT_SQLITE ->
            resources.getString(R.string.backup_import_not_sqlite)
        // This branch is reached only with a non-null result; a missing fileSchemaVersion is
        // formatted as 0.
        WorkBackupImportError.VERSION_TOO_NEW ->
            resources.getString(
                R.string.backup_import_version_too_new,
                result.fileSchemaVersion ?: 0,
            )
        WorkBackupImportError.SCHEMA_INCOMPLETE ->
            resources.getString(R.string.backup_import_schema_incomplete)
        WorkBackupImportError.DATABASE_CORRUPT ->
            resources.getString(R.string.backup_import_database_corrupt)
        WorkBackupImportError.IO_ERROR, null ->
            resources.getString(R.string.backup_import_fail)
    }
