/*
 * Holds the outcome of a work backup import, where the factories pair success with optional
 * session reconciliation and failure with an error and optional file schema version.
 */
package com.example.dalnetec.data

data class WorkBackupImportResult(
    val success: Boolean,
    val error: WorkBackupImportError? = null,
    val fileSchemaVersion: Int? = null,
    val sessionReconciliation: WorkBackupSessionReconciliation? = null,
) {
    companion object {
        /**
         * Error and fileSchemaVersion stay null on success.
         */
        fun ok(
            sessionReconciliation: WorkBackupSessionReconciliation? = null,
        ): WorkBackupImportResult =
            WorkBackupImportResult(true, sessionReconciliation = sessionReconciliation)

        /**
         * SessionReconciliation stays null for failures.
         */
        fun fail(error: WorkBackupImportError, fileSchemaVersion: Int? = null): WorkBackupImportResult =
            WorkBackupImportResult(false, error = error, fileSchemaVersion = fileSchemaVersion)
    }
}
