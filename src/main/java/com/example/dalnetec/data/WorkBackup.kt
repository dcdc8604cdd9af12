/*
 * Copies the SQLite work database and a session JSON snapshot to and from caller-supplied streams,
 * on the IO dispatcher. A database import first validates the stream into a cache scratch file and
 * copies that to a ".new" staging file beside the live database. It then keeps ".bak" copies of
 * the live file and its -wal and -shm siblings, swaps the staging file in, reopens the database
 * and rebinds the repository. If any step after validation throws, the backups are copied back,
 * the repository is rebound, and the result reports IO_ERROR.
 */
package com.example.dalnetec.data

import android.content.Context
import com.example.dalnetec.data.db.WorkDb
import com.example.dalnetec.data.db.WorkPaths
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Export and import of the SQLite work database and of the session JSON snapshot.
 */
object WorkBackup {

    private const val STAGING_SUFFIX = ".new"
    private const val BACKUP_SUFFIX = ".bak"

    /**
     * The main file plus its -wal and -shm siblings; every delete, backup and restore helper acts
     * on all three together.
     */
    private fun databaseSiblingFiles(main: File): List<File> = listOf(
        main,
        File("${main.path}-wal"),
        File("${main.path}-shm"),
    )

    private fun deleteDatabaseFiles(main: File) {
        databaseSiblingFiles(main).forEach { f ->
            if (f.exists()) f.delete()
        }
    }

    private fun backupDatabaseFiles(main: File) {
        databaseSiblingFiles(main).forEach { f ->
            if (f.exists()) {
                f.copyTo(File("${f.path}$BACKUP_SUFFIX"), overwrite = true)
            }
        }
    }

    /**
     * A sibling with no .bak copy is deleted, so no -wal or -shm from the imported file stays
     * beside the restored main file.
     */
    private fun restoreDatabaseFromBackup(main: File) {
        databaseSiblingFiles(main).forEach { f ->
            val bak = File("${f.path}$BACKUP_SUFFIX")
            if (bak.exists()) {
                f.parentFile?.mkdirs()
                bak.copyTo(f, overwrite = true)
            } else if (f.exists()) {
                f.delete()
            }
        }
    }

    private fun deleteBackupFiles(main: File) {
        databaseSiblingFiles(main).forEach { f ->
            val bak = File("${f.path}$BACKUP_SUFFIX")
            if (bak.exists()) bak.delete()
        }
    }

    /**
     * The old siblings are deleted first so no old -wal or -shm sits beside the new file; if the
     * rename fails, a copy followed by deleting the staging file is used instead.
     */
    private fun promoteStagingToLive(staging: File, dest: File) {
        deleteDatabaseFiles(dest)
        dest.parentFile?.mkdirs()
        if (!staging.renameTo(dest)) {
            staging.copyTo(dest, overwrite = true)
            staging.delete()
        }
    }

    /**
     * Closing first makes the next open use the file now on disk; any exception from opening
     * reaches the caller, which in importDatabase leads to the restore branch.
     */
    private fun openImportedDatabaseOrThrow(app: Context) {
        WorkDb.closeInstance()
        WorkDb.writableDatabase(app)
    }

    suspend fun exportDatabase(context: Context, outputStream: OutputStream) {
        withContext(Dispatchers.IO) {
            val ctx = context.applicationContext
            // Folds the WAL in, so the shared file holds all recent content.
            WorkDb.writableDatabase(ctx)
                .rawQuery("PRAGMA wal_checkpoint(FULL)", null)
                .use { it.moveToFirst() }

            val dbFile = WorkPaths.databaseFile(ctx)
            if (!dbFile.exists()) throw IllegalStateException("Fichier base introuvable")
            FileInputStream(dbFile).use { it.copyTo(outputStream) }
        }
    }

    suspend fun importDatabase(context: Context, inputStream: InputStream): WorkBackupImportResult = withContext(Dispatchers.IO) {
        val ctx = context.applicationContext
        val scratch = File(ctx.cacheDir, "dalnetec_import_scratch.db")
        val dest = WorkPaths.databaseFile(ctx)
        val staging = File(dest.parentFile, "${dest.name}$STAGING_SUFFIX")

        // True only once the previous database has been backed up.
        var hadPreviousDb = false
        try {
            try {
                val validation = WorkBackupValidator.validateSqliteStream(inputStream, scratch)
                // A failed validation is returned as is, before the live database is touched; the
                // finally block still removes the scratch and staging files.
                if (!validation.success) return@withContext validation

                if (staging.exists()) staging.delete()
                scratch.copyTo(staging, overwrite = true)

                // The instance is closed before the files it uses are copied and replaced.
                WorkDb.closeInstance()

                if (dest.exists()) {
                    backupDatabaseFiles(dest)
                    // Set only after the .bak copies exist, so the catch block restores only when
                    // there is something to restore from.
                    hadPreviousDb = true
                }

                promoteStagingToLive(staging, dest)
                openImportedDatabaseOrThrow(ctx)
                AppContainer.rebindRepository(ctx, reconcileSessionOnBootstrap = false)
                val reconciliation = WorkBackupSession.reconcileAfterImport(ctx)
                AppContainer.announceRebind()
                // Backups are removed only after reconciliation and the rebind announcement
                // succeed; until then a failure can still restore them.
                deleteBackupFiles(dest)
                WorkBackupImportResult.ok(reconciliation)
            } catch (_: Exception) {
                try {
                    WorkDb.closeInstance()
                    if (hadPreviousDb) {
                        restoreDatabaseFromBackup(dest)
                        openImportedDatabaseOrThrow(ctx)
                        AppContainer.rebindRepository(ctx, reconcileSessionOnBootstrap = false)
                        AppContainer.announceRebind()
                    }
                } catch (_: Exception) {
                    // A failed restore is ignored: the import is reported as failed.
                }
                // Every exception after validation becomes IO_ERROR, whether or not the restore
                // worked.
                WorkBackupImportResult.fail(WorkBackupImportError.IO_ERROR)
            }
        } finally {
            // Runs on every path, including the early return after a failed validation.
            scratch.delete()
            if (staging.exists()) staging.delete()
        }
    }

    suspend fun exportSessionSnapshot(context: Context, outputStream: OutputStream) =
        withContext(Dispatchers.IO) {
            val json = WorkBackupSessionSnapshot.captureJson(context)
            outputStream.write(json.toByteArray(Charsets.UTF_8))
        }

    /**
     * Applies a session JSON snapshot.
     */
    suspend fun importSessionSnapshot(context: Context, inputStream: InputStream): WorkBackupSessionApplyResult =
        withContext(Dispatchers.IO) {
            // Any exception, from reading the stream or from applyJson, is reported as IO_ERROR.
            try {
                val text = inputStream.bufferedReader(Charsets.UTF_8).readText()
                WorkBackupSessionSnapshot.applyJson(context, text)
            } catch (_: Exception) {
                WorkBackupSessionApplyResult.fail(WorkBackupSessionApplyError.IO_ERROR)
            }
        }
}
