/*
 * Outcome of applying session state from a backup, with the reconciliation summary and a count of
 * skipped entrance references.
 */
package com.example.dalnetec.data

data class WorkBackupSessionApplyResult(
    val success: Boolean,
    val error: WorkBackupSessionApplyError? = null,
    val reconciliation: WorkBackupSessionReconciliation? = null,
    val skippedEntranceRefs: Int = 0,
) {
    companion object {
        fun fail(error: WorkBackupSessionApplyError): WorkBackupSessionApplyResult =
            WorkBackupSessionApplyResult(success = false, error = error)
    }
}
