package com.example.dalnetec.data

/** Why a work pack import failed. */
enum class WorkBackupPackImportError {
    /** The database entry is missing. */
    MISSING_DATABASE,

    /** Restoring the database failed. */
    DATABASE_IMPORT_FAILED,

    /** An I/O error while reading or writing. */
    IO_ERROR,
}
