package com.example.dalnetec.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.os.Environment
import android.util.Log
import java.io.File

private const val TAG = "WorkDbRecovery"

/**
 * If opening the database fails: when access is denied, retries after clearing the path cache;
 * when the database is corrupt, deletes the `.db`, `.db-wal`, `.db-shm` files (current and legacy databases);
 * the next legacy migration or an empty database recreates the schema. Any other error is rethrown, files kept.
 */
fun recoverCorruptWorkDatabaseIfNeeded(context: Context) {
    val app = context.applicationContext
    try {
        // Opening runs create or upgrade, and the helper is closed afterwards so none stays open.
        WorkDb.writableDatabase(app).close()
        WorkDb.closeInstance()
    } catch (t: Throwable) {
        Log.e(TAG, "Ouverture base échouée", t)
        WorkDb.closeInstance()
        // The open is retried once with the path cache cleared. A second failure goes on like any
        // other error.
        if (isAccessDenied(t)) {
            Log.w(TAG, "Accès base refusé — réinitialisation cache chemins")
            WorkPaths.invalidateCache()
            try {
                WorkDb.writableDatabase(app).close()
                WorkDb.closeInstance()
                return
            } catch (retry: Throwable) {
                Log.e(TAG, "Échec après repli stockage privé", retry)
                WorkDb.closeInstance()
            }
        }
        // Only a corrupt database is deleted. Any other failure (a full disk, a busy or newer
        // database) keeps every file and is thrown on, so the start shows its error.
        if (generateSequence(t) { it.cause }.none { it is SQLiteDatabaseCorruptException }) throw t
        // Every copy is removed, legacy ones included, so the next legacy copy cannot bring a
        // corrupt file back.
        deleteDbFiles(WorkPaths.databaseFile(app))
        deleteDbFiles(WorkPaths.legacyDatabaseFile(app))
        app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let { docs ->
            deleteDbFiles(File(File(docs, "DalneTec"), WorkDb.WORK_DB_FILE_NAME))
        }
    }
}

internal fun deleteDbFiles(main: File) {
    if (!main.exists()) return
    listOf(main, File(main.path + "-wal"), File(main.path + "-shm")).forEach { f ->
        try {
            if (f.exists()) f.delete()
        } catch (e: Exception) {
        }
    }
}

/**
 * Matches the message text at every level of the cause chain.
 */
private fun isAccessDenied(t: Throwable?): Boolean {
    var x = t
    while (x != null) {
        val msg = x.message.orEmpty()
        if (msg.contains("EACCES", ignoreCase = true) ||
            msg.contains("Permission denied", ignoreCase = true) ||
            msg.contains("not readable", ignoreCase = true) ||
            msg.contains("SQLITE_CANTOPEN", ignoreCase = true)
        ) {
            return true
        }
        x = x.cause
    }
    return false
}
