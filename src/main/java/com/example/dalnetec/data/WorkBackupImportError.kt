/*
 * Reasons a database import can fail; WorkBackup itself reports IO_ERROR.
 */
package com.example.dalnetec.data

enum class WorkBackupImportError {
    NOT_SQLITE,
    VERSION_TOO_NEW,
    SCHEMA_INCOMPLETE,
    IO_ERROR,
    DATABASE_CORRUPT,
}
