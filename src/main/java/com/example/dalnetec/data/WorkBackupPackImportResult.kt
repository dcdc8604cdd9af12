/*
 * Outcome of a backup pack import: a success flag plus either an error or the nested database and
 * session results.
 */
package com.example.dalnetec.data

data class WorkBackupPackImportResult(
    val success: Boolean,
    val error: WorkBackupPackImportError? = null,
    val databaseResult: WorkBackupImportResult? = null,
    val sessionResult: WorkBackupSessionApplyResult? = null,
) {
    companion object {
        /**
         * A failure carries only the error, and both nested results stay null.
         */
        fun fail(error: WorkBackupPackImportError): WorkBackupPackImportResult =
            WorkBackupPackImportResult(success = false, error = error)
    }
}
