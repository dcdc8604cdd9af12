/*
 * Writes and reads one zip that holds a database snapshot and a session JSON. exportPack writes
 * the database entry first and the session entry second, on the IO dispatcher. importPack unpacks
 * the two known entries into temporary cache files, requires the database entry, and restores the
 * database before it touches the session. The session is applied only when its entry exists and
 * the database restore succeeded. The temporary files are removed both before and after each
 * import, and any exception during import becomes IO_ERROR.
 */
package com.example.dalnetec.data

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Packs a database snapshot and the current session JSON (see [WorkBackupSessionSnapshot]) into one zip.
 *
 * On export the database is first written to a memory buffer, then to its zip entry.
 */
object WorkBackupPack {

    /** Suggested file name ending. */
    const val SUGGESTED_FILE_SUFFIX = ".dalnetec_pack.zip"

    /**
     * Import recognizes entries only by these exact names and skips every other entry, so export
     * and import must keep using the same names.
     */
    const val ZIP_ENTRY_DATABASE = "dalnetec_work.db"
    const val ZIP_ENTRY_SESSION = "dalnetec_session.json"

    suspend fun exportPack(context: Context, outputStream: OutputStream) {
        withContext(Dispatchers.IO) {
            ZipOutputStream(outputStream).use { zip ->
                zip.putNextEntry(ZipEntry(ZIP_ENTRY_DATABASE))
                // The whole database is held in memory before it goes into the zip, so peak memory
                // grows with the database size.
                val dbByteArrayBuffer = ByteArrayOutputStream()
                WorkBackup.exportDatabase(context, dbByteArrayBuffer)
                zip.write(dbByteArrayBuffer.toByteArray())
                zip.closeEntry()
                zip.putNextEntry(ZipEntry(ZIP_ENTRY_SESSION))
                // The session is captured only after the database bytes are written, so the two
                // are read at slightly different moments.
                val sessionJsonString = WorkBackupSessionSnapshot.captureJson(context)
                zip.write(sessionJsonString.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        }
    }

    suspend fun importPack(context: Context, inputStream: InputStream): WorkBackupPackImportResult {
        return withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val cacheDirectory = File(appContext.cacheDir, "dalnetec_pack_import")
            cacheDirectory.mkdirs()
            val dbTempFile = File(cacheDirectory, "import.db")
            val sessionTempFile = File(cacheDirectory, "import_session.json")
            // Clears files left by an earlier run so each import starts from empty temporary
            // files.
            dbTempFile.delete()
            sessionTempFile.delete()
            try {
                var hasDatabaseEntry = false
                var hasSessionEntry = false
                ZipInputStream(inputStream).use { zip ->
                    var entry = zip.nextEntry
                    while (entry != null) {
                        // If a name appears twice, the later entry overwrites the temporary file,
                        // so the last copy wins.
                        when (entry.name) {
                            ZIP_ENTRY_DATABASE -> {
                                // copyTo stops at the end of the current entry, because
                                // ZipInputStream signals end of stream at each entry boundary.
                                dbTempFile.outputStream().use { output -> zip.copyTo(output) }
                                hasDatabaseEntry = true
                            }
                            ZIP_ENTRY_SESSION -> {
                                sessionTempFile.outputStream().use { output -> zip.copyTo(output) }
                                hasSessionEntry = true
                            }
                        }
                        zip.closeEntry()
                        entry = zip.nextEntry
                    }
                }
                // A pack that holds only a session entry fails here, and its session is never
                // applied.
                if (!hasDatabaseEntry) {
                    return@withContext WorkBackupPackImportResult.fail(
                        WorkBackupPackImportError.MISSING_DATABASE,
                    )
                }
                val databaseImportResult = dbTempFile.inputStream().use { dbIn ->
                    WorkBackup.importDatabase(context, dbIn)
                }
                // Returning here leaves the session unapplied, so a failed database restore is
                // never paired with a new session.
                if (!databaseImportResult.success) {
                    return@withContext WorkBackupPackImportResult(
                        success = false,
                        error = WorkBackupPackImportError.DATABASE_IMPORT_FAILED,
                        databaseResult = databaseImportResult,
                    )
                }
                // The session entry is optional; without it only the database is restored.
                val sessionApplyResult: WorkBackupSessionApplyResult? = if (hasSessionEntry) {
                    sessionTempFile.inputStream().use { sessionIn ->
                        WorkBackup.importSessionSnapshot(context, sessionIn)
                    }
                } else {
                    null
                }
                WorkBackupPackImportResult(
                    success = true,
                    databaseResult = databaseImportResult,
                    sessionResult = sessionApplyResult,
                )
            } catch (e: Exception) {
                // Exceptions from the database or session import also land here and are reported
                // as IO_ERROR without a databaseResult.
                WorkBackupPackImportResult.fail(WorkBackupPackImportError.IO_ERROR)
            } finally {
                // This runs on the early returns too, so temporary files never outlive the call.
                dbTempFile.delete()
                sessionTempFile.delete()
            }
        }
    }
}
