/*
 * Checks a candidate backup database before import. A stream is first copied to a scratch file,
 * and the file then goes through four checks in order: the 16-byte SQLite header, a read-only
 * open, the schema version, and the schema and integrity check. The first failing check returns
 * its error.
 */
package com.example.dalnetec.data

import android.database.sqlite.SQLiteDatabase
import com.example.dalnetec.data.db.WorkDb
import com.example.dalnetec.data.db.WorkDbSchema
import java.io.File
import java.io.IOException
import java.io.InputStream

object WorkBackupValidator {

    /** Checks the header, version and schema of a SQLite backup file. */
    @Throws(IOException::class)
    fun validateSqliteFile(file: File): WorkBackupImportResult {
        // Anything shorter than the header can't be SQLite, so it fails before any read.
        if (!file.exists() || file.length() < SQLITE_MAGIC.size) {
            return WorkBackupImportResult.fail(WorkBackupImportError.NOT_SQLITE)
        }
        if (!hasSqliteMagic(file)) {
            return WorkBackupImportResult.fail(WorkBackupImportError.NOT_SQLITE)
        }
        return try {
            SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { backup ->
                val userVersion = backup.version
                // Only backups from a newer schema are refused. For example, version 5 against
                // SCHEMA_VERSION 4 fails and carries 5.
                if (userVersion > WorkDb.SCHEMA_VERSION) {
                    return WorkBackupImportResult.fail(WorkBackupImportError.VERSION_TOO_NEW, userVersion)
                }
                when (WorkDbSchema.validateReadableDatabase(backup).issue) {
                    null -> {}
                    WorkDbSchema.ValidationIssue.MISSING_TABLE,
                    WorkDbSchema.ValidationIssue.MISSING_COLUMN,
                    -> return WorkBackupImportResult.fail(WorkBackupImportError.SCHEMA_INCOMPLETE)
                    WorkDbSchema.ValidationIssue.INTEGRITY_FAILED ->
                        return WorkBackupImportResult.fail(WorkBackupImportError.DATABASE_CORRUPT)
                }
            }
            WorkBackupImportResult.ok()
        } catch (_: Exception) {
            WorkBackupImportResult.fail(WorkBackupImportError.NOT_SQLITE)
        }
    }

    /** Copies the stream to [scratchFile], then validates it. */
    fun validateSqliteStream(inputStream: InputStream, scratchFile: File): WorkBackupImportResult {
        return try {
            scratchFile.parentFile?.mkdirs()
            // `use` closes the scratch file before validation, so the whole copy is on disk when
            // it is opened.
            scratchFile.outputStream().use { inputStream.copyTo(it) }
            validateSqliteFile(scratchFile)
        } catch (_: Exception) {
            WorkBackupImportResult.fail(WorkBackupImportError.IO_ERROR)
        }
    }

    private fun hasSqliteMagic(file: File): Boolean {
        val header = file.inputStream().use { input ->
            ByteArray(SQLITE_MAGIC.size).also { buf ->
                if (input.read(buf) != buf.size) return false
            }
        }
        return header.contentEquals(SQLITE_MAGIC)
    }

    private val SQLITE_MAGIC = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)

    val REQUIRED_TABLES: List<String> = WorkDbSchema.REQUIRED_TABLES
}
